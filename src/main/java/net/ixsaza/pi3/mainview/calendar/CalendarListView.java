package net.ixsaza.pi3.mainview.calendar;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.prefs.ThemePrefs;

/**
 * The calendar strip: a scrolling list of month grids (as many months side by side as the width
 * allows) with a selected day range and the day colours of its data loaders. A tap on a day
 * calls onDayTapped; in month mode a tap anywhere in a month gives the month's first day.
 */
public class CalendarListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	public int mSelectedFrom;
	public int mSelectedTo;

	ActivityWithLoader mActivity;
	CurrentDayTracker mTracker;
	CalendarListAdapter mAdapter;
	BoxLines mBoxLines;
	boolean mMonthMode;
	boolean mNeedsRepositioning = true;

	/**
	 * @param sharedAdapter true when the owner hands in an adapter through setSharedAdapter (shared
	 *                      by the pages of a swipe view); otherwise the strip makes its own adapter
	 *                      with an event loader under loaderId
	 */
	public CalendarListView(ActivityWithLoader activity, CurrentDayTracker tracker, boolean sharedAdapter, int loaderId)
	{
		this(activity, tracker, sharedAdapter ? null : new IDataLoader[] { new DataLoaderEvents(loaderId) });
	}

	public CalendarListView(ActivityWithLoader activity, CurrentDayTracker tracker, boolean sharedAdapter, IDataLoader[] loaders)
	{
		this(activity, tracker, sharedAdapter ? null : loaders);
	}

	private CalendarListView(ActivityWithLoader activity, CurrentDayTracker tracker, IDataLoader[] loaders)
	{
		super(activity);

		mActivity = activity;
		mTracker = tracker;
		mBoxLines = new BoxLines(activity);
		mSelectedFrom = mSelectedTo = tracker.getCurrentDay();

		ThemePrefs theme = ThemePrefs.getInstance(activity);
		setCacheColorHint(0);
		setBackgroundColor(theme.getColor(1));
		setDivider(null);
		setDividerHeight(0);
		setVerticalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		setSelector(theme.getButtonBg());
		setOnScrollListener(this);
		setOnItemClickListener(this);

		if (loaders != null)
			setSharedAdapter(new CalendarListAdapter(activity, tracker, this, loaders));
	}

	public BoxLines getBoxLines()
	{
		return mBoxLines;
	}

	/**
	 * Called with the Julian day of a tapped day; the default just selects it.
	 */
	public void onDayTapped(int julianDay)
	{
		setSelection(julianDay, julianDay, false);
	}

	public void setMonthMode(boolean monthMode)
	{
		mMonthMode = monthMode;
	}

	public void setSharedAdapter(CalendarListAdapter adapter)
	{
		mAdapter = adapter;
		mAdapter.mParent = this;
		setAdapter(adapter);
		mNeedsRepositioning = true;
		requestLayout();
	}

	/**
	 * Scrolls to the selection again after the next layout (for instance after a pane resize).
	 */
	public void setNeedsRepositioning()
	{
		mNeedsRepositioning = true;
		requestLayout();
	}

	/**
	 * Marks the days fromJd..toJd; with scroll the strip also moves to show fromJd's month.
	 */
	public void setSelection(int fromJd, int toJd, boolean scroll)
	{
		mSelectedFrom = fromJd;
		mSelectedTo = toJd;

		if (mAdapter != null) {
			if (scroll)
				scrollToDay(fromJd);
			invalidateViews();
		}
	}

	private void scrollToDay(int julianDay)
	{
		int position = mAdapter.getPositionForDay(julianDay);
		if (getChildCount() == 0 || position < getFirstVisiblePosition() || position > getLastVisiblePosition()
				|| (position == getLastVisiblePosition() && getChildAt(getChildCount() - 1).getBottom() > getHeight())) {
			setSelectionFromTop(position, 0);
			mAdapter.setVisibleRange(position, position + 1);
			mAdapter.reload();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);

		if (mAdapter != null && w != 0) {
			int monthsPerPage = mAdapter.mMonthsPerPage;
			mAdapter.setMonthsPerPage(w / CalendarMonthView.getGridWidth(getContext()));
			if (monthsPerPage != mAdapter.mMonthsPerPage)
				mNeedsRepositioning = true;
		}
	}

	@Override
	protected void layoutChildren()
	{
		super.layoutChildren();

		if (mNeedsRepositioning && mAdapter != null && getHeight() != 0) {
			mNeedsRepositioning = false;
			final int position = mAdapter.getPositionForDay(mSelectedFrom);
			post(new Runnable() {
				@Override
				public void run() {
					setSelectionFromTop(position, 0);
					post(new Runnable() {
						@Override
						public void run() {
							updateVisibleRange();
							mAdapter.reload();
						}
					});
				}
			});
		}
	}

	private void updateVisibleRange()
	{
		if (mAdapter != null && getChildCount() != 0)
			mAdapter.setVisibleRange(getFirstVisiblePosition(), getLastVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (mAdapter == null)
			return;
		updateVisibleRange();
		mAdapter.onScrollStateChanged(scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (mAdapter != null && visibleItemCount != 0)
			mAdapter.setVisibleRange(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!(view instanceof CalendarMonthView))
			return;
		CalendarMonthView month = (CalendarMonthView)view;
		Point p = month.getLastCoordinates();
		if (p == null)
			return;
		int julianDay = month.getDayFromLocation(p.x, p.y, mMonthMode);
		if (julianDay != 0)
			onDayTapped(julianDay);
	}
}
