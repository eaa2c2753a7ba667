package net.ixsaza.pi3.mainview.calendar;

import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Rows of the calendar strip: each row is a CalendarMonthView showing mMonthsPerPage months side
 * by side, row 0 starting at CalendarMonthView.POSITION_0_JULIAN_DAY. The day colours come from
 * the data loaders, which load the days of the rows on screen.
 */
public class CalendarListAdapter extends BaseAdapter
{
	/** Most months side by side, which keeps the loaded days of a screen under the loaders' limit. */
	static final int MAX_MONTHS_PER_PAGE = 3;

	/** Months from page 0 (1902) to the end of 2100. */
	static final int MONTH_COUNT = 816 + (2101 - 1970) * 12;

	public ActivityWithLoader mMainActivity;
	public CalendarListView mParent;
	CurrentDayTracker mTracker;
	IDataLoader[] mLoaders;
	int mMonthsPerPage = 1;

	/** Rows on screen, kept for the loaders (which may ask from a background thread). */
	volatile int mFirstVisiblePosition = -1;
	volatile int mLastVisiblePosition = -1;

	public CalendarListAdapter(ActivityWithLoader activity, CurrentDayTracker tracker, CalendarListView parent, IDataLoader[] loaders)
	{
		mMainActivity = activity;
		mTracker = tracker;
		mParent = parent;
		mLoaders = loaders;

		for (IDataLoader loader : mLoaders)
			loader.initWithAdapter(this);
	}

	/**
	 * Julian day of the first day of a month counted from page 0.
	 */
	static int getMonthFirstJulianDay(int month)
	{
		Time t = new Time();
		t.set(0);
		t.monthDay = 1;
		t.month += month - 816;
		return UtilsDate.getJulianDay(t.normalize(true));
	}

	int getPositionForDay(int julianDay)
	{
		return CalendarMonthView.julianDayToPosition(julianDay, mMonthsPerPage);
	}

	void setMonthsPerPage(int monthsPerPage)
	{
		monthsPerPage = Math.max(1, Math.min(MAX_MONTHS_PER_PAGE, monthsPerPage));
		if (monthsPerPage != mMonthsPerPage) {
			mMonthsPerPage = monthsPerPage;
			notifyDataSetChanged();
		}
	}

	void setVisibleRange(int first, int last)
	{
		mFirstVisiblePosition = first;
		mLastVisiblePosition = last;
	}

	/**
	 * Tells the loaders that the strip moved or stopped (AbsListView scroll states).
	 */
	void onScrollStateChanged(int scrollState)
	{
		for (IDataLoader loader : mLoaders)
			loader.onScrollStateChanged(scrollState);
	}

	void reload()
	{
		onScrollStateChanged(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * First day of the first row on screen (or of the current day's row before the strip has
	 * been laid out).
	 */
	public int getFirstLoadedJulianDay()
	{
		int first = mFirstVisiblePosition;
		if (first < 0)
			first = getPositionForDay(mTracker.getCurrentDay());
		return getMonthFirstJulianDay(first * mMonthsPerPage);
	}

	/**
	 * The day after the last loaded one: the first day of the row after the last row on screen.
	 */
	public int getLastLoadedJulianDay(int firstJd)
	{
		int last = mLastVisiblePosition;
		if (last < 0)
			last = getPositionForDay(mTracker.getCurrentDay()) + 1;
		int jd = getMonthFirstJulianDay((last + 1) * mMonthsPerPage);
		return Math.max(jd, firstJd + 1);
	}

	/**
	 * Colours of a day from all loaders, in loader order; null when none has colours for it.
	 */
	public ArrayList<Integer> getDayColors(int julianDay)
	{
		ArrayList<Integer> result = null;
		for (IDataLoader loader : mLoaders) {
			ArrayList<Integer> colors = loader.getDayColors(julianDay);
			if (colors == null || colors.size() == 0)
				continue;
			if (result == null)
				result = new ArrayList<Integer>();
			result.addAll(colors);
		}
		return result;
	}

	@Override
	public int getCount()
	{
		return MONTH_COUNT / mMonthsPerPage;
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CalendarMonthView view;
		if (convertView instanceof CalendarMonthView)
			view = (CalendarMonthView)convertView;
		else
			view = new CalendarMonthView(parent.getContext(), this);
		view.init(position, mMonthsPerPage);
		view.requestLayout();
		view.invalidate();
		return view;
	}
}
