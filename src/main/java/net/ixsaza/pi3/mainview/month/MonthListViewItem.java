package net.ixsaza.pi3.mainview.month;

import android.text.format.Time;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;

/**
 * A row of the month grid list: one week (MonthWeekView) or, when scrolling by month, a whole
 * month of weeks (MonthMonthView).
 */
public interface MonthListViewItem
{
	/**
	 * @return the cell index of today in the week returned by getTodayWeek, -1 if today is not
	 *         shown
	 */
	int getTodayIndex();

	/**
	 * @return the week holding today, null if none
	 */
	MonthWeekView getTodayWeek();

	/**
	 * @param position   the row position: a week (weeks since the first week of 1970) or a month
	 *                   (months since January 1970)
	 * @param height     height of one week
	 * @param selectedDay Julian day of the selected day
	 * @param baseMonth  month (0-11) shown highlighted
	 */
	void init(int position, int height, int selectedDay, int baseMonth);

	/**
	 * @param firstJulianDay day of models.get(0)
	 * @param models         the items of each day from firstJulianDay on
	 */
	void initModels(int firstJulianDay, ArrayList<ArrayList<BaseModel>> models);

	/**
	 * Highlights the cells from downDay to upDay (a drag across the row).
	 */
	void setSwipedCells(Time downDay, Time upDay);

	long getFirstDay();

	int getFirstJulianDay();

	Time getFirstTime(int y);

	Time getLastTime(int y);

	int getFirstMonth();

	int getLastMonth();

	/**
	 * @return the day of the cell at x,y, null outside the cells
	 */
	Time getDayFromLocation(int x, int y);

	/**
	 * @return the first day of the week when x,y is on its week number, else null
	 */
	Time getWeekFromLocation(int x, int y);
}
