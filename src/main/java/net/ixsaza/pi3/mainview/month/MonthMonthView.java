/*
 * Lays out one calendar month as a vertical stack of week rows and reuses the week views between
 * calls. init works out the month's first and last Julian days, counts the weeks between them,
 * adds child views as needed and hides the spare ones. Every other method either forwards to the
 * visible weeks or finds the week under a y coordinate through getWeekAt and passes the call on.
 * Only the first mWeekCount children are live, so the loops stop at that count rather than at the
 * list size.
 */
package net.ixsaza.pi3.mainview.month;

import android.content.Context;
import android.text.format.Time;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * A whole month of the month grid (used when scrolling by month): the 4 to 6 weeks that hold the
 * month's days, one MonthWeekView each.
 */
public class MonthMonthView extends LinearLayout implements MonthListViewItem
{
	/**
	 * Months since January 1970 plus 816 (the months from page 0 of the calendar strip).
	 */
	public int mMonthNumber;

	MonthListAdapter mAdapter;
	ArrayList<MonthWeekView> mWeeks = new ArrayList<MonthWeekView>();
	int mWeekCount;

	public MonthMonthView(Context context, MonthListAdapter adapter)
	{
		super(context);
		setOrientation(VERTICAL);
		mAdapter = adapter;
	}

	/**
	 * @param month months since January 1970
	 */
	@Override
	public void init(int month, int height, int selectedDay, int baseMonth)
	{
		mMonthNumber = month + 816;

		// Starting from 1 January 1970 and adding the month count lets normalize roll the year
		// over, so a month of 14 becomes March 1971.
		Time t = new Time();
		t.set(1, 0, 1970);
		t.month += month;
		t.normalize(true);
		int firstJd = UtilsDate.getJDFromYearMonthDay(t.year, t.month, 1);
		int thisMonth = t.month;
		// The last day is the one before the first of the next month, which covers months of 28 to
		// 31 days and December rolling into January.
		t.month += 1;
		t.normalize(true);
		int lastJd = UtilsDate.getJDFromYearMonthDay(t.year, t.month, 1) - 1;

		int firstDayOfWeek = UtilsDate.getFirstDayOfWeek(getContext());
		int firstWeek = UtilsDate.getWeeksSinceFirstDay(firstJd, firstDayOfWeek);
		// The count runs from the week of the first day to the week of the last day inclusive: a
		// 31-day month whose first falls on the week's last day spans 1 + 4 + 1 = 6 weeks.
		mWeekCount = UtilsDate.getWeeksSinceFirstDay(lastJd, firstDayOfWeek) - firstWeek + 1;

		// Week views are only ever added, so after a 6-week month the extra rows stay in the
		// layout and are set to GONE below.
		while (mWeeks.size() < mWeekCount) {
			MonthWeekView week = new MonthWeekView(getContext(), mAdapter);
			mWeeks.add(week);
			addView(week, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		for (int i = 0; i < mWeeks.size(); i++) {
			MonthWeekView week = mWeeks.get(i);
			week.setVisibility(i < mWeekCount ? VISIBLE : GONE);
			// Each week is given this month as its highlighted month.
			if (i < mWeekCount)
				week.init(firstWeek + i, height, selectedDay, thisMonth);
		}
		requestLayout();
	}

	@Override
	public void initModels(int firstJulianDay, ArrayList<ArrayList<BaseModel>> models)
	{
		for (int i = 0; i < mWeekCount; i++)
			mWeeks.get(i).initModels(firstJulianDay, models);
	}

	/**
	 * The week at height y of this view (the last week below the bottom).
	 */
	MonthWeekView getWeekAt(int y)
	{
		for (int i = 0; i < mWeekCount; i++) {
			MonthWeekView week = mWeeks.get(i);
			// getBottom is in this view's coordinates, so y must be in the same coordinates.
			if (y < week.getBottom())
				return week;
		}
		return mWeeks.get(Math.max(0, mWeekCount - 1));
	}

	@Override
	public int getTodayIndex()
	{
		MonthWeekView week = getTodayWeek();
		return week != null ? week.getTodayIndex() : -1;
	}

	@Override
	public MonthWeekView getTodayWeek()
	{
		for (int i = 0; i < mWeekCount; i++)
			if (mWeeks.get(i).getTodayIndex() != -1)
				return mWeeks.get(i);
		return null;
	}

	@Override
	public void setSwipedCells(Time downDay, Time upDay)
	{
		for (int i = 0; i < mWeekCount; i++) {
			mWeeks.get(i).setSwipedCells(downDay, upDay);
			mWeeks.get(i).invalidate();
		}
	}

	@Override
	public long getFirstDay()
	{
		return mWeeks.get(0).getFirstDay();
	}

	@Override
	public int getFirstJulianDay()
	{
		return mWeeks.get(0).getFirstJulianDay();
	}

	@Override
	public Time getFirstTime(int y)
	{
		return getWeekAt(y).getFirstTime(y);
	}

	@Override
	public Time getLastTime(int y)
	{
		return getWeekAt(y).getLastTime(y);
	}

	@Override
	public int getFirstMonth()
	{
		return mWeeks.get(0).getFirstMonth();
	}

	@Override
	public int getLastMonth()
	{
		return mWeeks.get(mWeekCount - 1).getLastMonth();
	}

	@Override
	public Time getDayFromLocation(int x, int y)
	{
		MonthWeekView week = getWeekAt(y);
		// Subtracting the week's top turns y into a coordinate inside that week.
		return week.getDayFromLocation(x, y - week.getTop());
	}

	@Override
	public Time getWeekFromLocation(int x, int y)
	{
		MonthWeekView week = getWeekAt(y);
		return week.getWeekFromLocation(x, y - week.getTop());
	}
}
