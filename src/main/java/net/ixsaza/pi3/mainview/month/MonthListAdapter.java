package net.ixsaza.pi3.mainview.month;

import android.content.Context;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Rows of the month grid: weeks (MonthWeekView, position = weeks since the first week of 1970)
 * or, with MonthGridScrollMode 1, whole months (MonthMonthView, position = months since January
 * 1970). It keeps the cell height (pinch, appMonthDayHeight), the selected day, the highlighted
 * month and the loaded items per day. A tap on a day reports it to the grid's listener; a drag
 * along a week highlights the cells and reports the day where it ends as a tracked selection.
 */
public class MonthListAdapter extends BaseAdapter implements View.OnTouchListener
{
	static final int LAST_YEAR = 2100;

	public boolean mScrollByMonth;
	public int MIN_CELL_HEIGHT;
	public int MAX_CELL_HEIGHT;
	public Prefs mPrefs;

	MonthListView mParent;
	Context mContext;
	int mCellHeight;
	int mSelectedJd;
	int mFocusMonth;
	int mFirstDayOfWeek;
	int mTouchSlop;

	int mModelsFirstJd;
	ArrayList<ArrayList<BaseModel>> mDayModels;

	// touch tracking
	View mDownView;
	Time mDownDay;
	Time mLastDay;
	float mDownX;
	float mDownY;
	boolean mTracking;
	boolean mIgnoreCancel;

	public MonthListAdapter(MonthListView parent, int selectedJd)
	{
		mParent = parent;
		mContext = parent.getContext();
		mPrefs = Prefs.getInstance(mContext);
		mScrollByMonth = mPrefs.getInt("MonthGridScrollMode") == 1;
		mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(mContext);
		mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

		MIN_CELL_HEIGHT = Utils.scale(mContext, 24);
		MAX_CELL_HEIGHT = Utils.scale(mContext, 240);
		mCellHeight = mPrefs.getInt("appMonthDayHeight");
		if (mCellHeight <= 0)
			mCellHeight = Utils.scale(mContext, 72);
		mCellHeight = Math.max(MIN_CELL_HEIGHT, Math.min(MAX_CELL_HEIGHT, mCellHeight));

		mSelectedJd = selectedJd;
		Time t = new Time();
		UtilsDate.jdToTime(selectedJd, t);
		mFocusMonth = t.month;
	}

	public int getCellHeight()
	{
		return mCellHeight;
	}

	public void setCellHeight(int height, boolean persist)
	{
		mCellHeight = height;
		if (persist)
			mPrefs.setInt("appMonthDayHeight", height);
		notifyDataSetChanged();
	}

	public void updateFocusMonth(int month)
	{
		if (mFocusMonth != month) {
			mFocusMonth = month;
			notifyDataSetChanged();
		}
	}

	public void setSelectedDay(Time time)
	{
		mSelectedJd = UtilsDate.getJulianDay(time.normalize(true));
		notifyDataSetChanged();
	}

	/**
	 * The loaded items of a day, null when the day is outside the loaded range.
	 */
	public ArrayList<BaseModel> getModels(int julianDay)
	{
		if (mDayModels == null)
			return null;
		int index = julianDay - mModelsFirstJd;
		if (index < 0 || index >= mDayModels.size())
			return null;
		return mDayModels.get(index);
	}

	/**
	 * Sorts the models (loaded for numDays days from firstJulianDay) into days, by the month task
	 * logic, and redraws the rows.
	 */
	public void setModels(int firstJulianDay, int numDays, ArrayList<BaseModel> models)
	{
		int taskLogic = mPrefs.getInt("taskLogicMonth");
		ArrayList<ArrayList<BaseModel>> days = new ArrayList<ArrayList<BaseModel>>();
		for (int i = 0; i < numDays; i++)
			days.add(DayListView.getModelsOfDay(mContext, models, firstJulianDay + i, taskLogic));
		mModelsFirstJd = firstJulianDay;
		mDayModels = days;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		if (mScrollByMonth)
			return (LAST_YEAR - 1970 + 1) * 12;
		return UtilsDate.getWeeksSinceFirstDay(UtilsDate.getJDFromYearMonthDay(LAST_YEAR, 11, 31), mFirstDayOfWeek) + 1;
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
	public int getItemViewType(int position)
	{
		return mScrollByMonth ? 1 : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MonthListViewItem item;
		if (mScrollByMonth) {
			item = convertView instanceof MonthMonthView ? (MonthMonthView)convertView : new MonthMonthView(mContext, this);
			int height = mCellHeight;
			if (parent != null && parent.getHeight() > 0)
				height = Math.max(MIN_CELL_HEIGHT, parent.getHeight() / 6);
			item.init(position, height, mSelectedJd, mFocusMonth);
		} else {
			item = convertView instanceof MonthWeekView ? (MonthWeekView)convertView : new MonthWeekView(mContext, this);
			item.init(position, mCellHeight, mSelectedJd, mFocusMonth);
		}
		if (mDayModels != null)
			item.initModels(mModelsFirstJd, mDayModels);

		View view = (View)item;
		view.setOnTouchListener(this);
		view.requestLayout();
		return view;
	}

	private static int toJulianDay(Time time)
	{
		return UtilsDate.getJulianDay(time.toMillis(true));
	}

	private Time getDay(MonthListViewItem item, MotionEvent event)
	{
		return item.getDayFromLocation((int)event.getX(), (int)event.getY());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (!(view instanceof MonthListViewItem))
			return false;
		MonthListViewItem item = (MonthListViewItem)view;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownView = view;
			mDownX = event.getX();
			mDownY = event.getY();
			mTracking = false;
			mIgnoreCancel = false;
			mDownDay = getDay(item, event);
			if (mDownDay == null)
				mDownDay = item.getWeekFromLocation((int)event.getX(), (int)event.getY());
			mLastDay = mDownDay;
			return mDownDay != null;

		case MotionEvent.ACTION_MOVE:
			if (mDownView != view || mDownDay == null)
				return false;
			if (!mTracking) {
				float dx = Math.abs(event.getX() - mDownX);
				float dy = Math.abs(event.getY() - mDownY);
				if (dx > mTouchSlop && dx > dy) {
					// a drag along the week: the grid stops scrolling and hands the touch here
					mTracking = true;
					mIgnoreCancel = true;
					mParent.setScrollingDisabled(view);
				} else
					return dy <= mTouchSlop;
			}
			Time day = getDay(item, event);
			if (day != null) {
				mLastDay = day;
				item.setSwipedCells(mDownDay, day);
				view.invalidate();
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (mDownView != view || mDownDay == null)
				return false;
			boolean tracked = mTracking;
			endTracking();
			Time upDay = tracked ? mLastDay : getDay(item, event);
			if (upDay == null && !tracked)
				upDay = item.getWeekFromLocation((int)event.getX(), (int)event.getY());
			if (upDay != null && (tracked || Time.compare(upDay, mDownDay) == 0)) {
				int jd = toJulianDay(upDay);
				mSelectedJd = jd;
				notifyDataSetChanged();
				if (mParent.mListener != null)
					mParent.mListener.onDaySelected(jd, tracked);
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			// the cancel sent when the grid takes over the drag is not the end of it
			if (mIgnoreCancel) {
				mIgnoreCancel = false;
				return true;
			}
			if (mTracking) {
				endTracking();
				notifyDataSetChanged();
			}
			mDownDay = null;
			return false;
		}
		return false;
	}

	private void endTracking()
	{
		mTracking = false;
		mIgnoreCancel = false;
		mDownView = null;
		mParent.setScrollingDisabled(null);
	}
}
