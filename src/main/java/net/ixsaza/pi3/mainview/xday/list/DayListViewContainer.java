/*
 * Lays out one header and one DayListView per day in a grid of cells that it measures and places
 * itself, starting from mBaseDay, which every cell, header and load works from. The constructor
 * reads the grid preferences once, and getRows and getSlot then map each day index to a column and
 * row for both onMeasure and onLayout. reloadData loads the models of the whole range in the
 * background and hands the same filtered list to every day view. Paging sets the neighbouring
 * container's base day one block away and reloads it, then moves the parent's current day and
 * notifies the listener.
 */
package net.ixsaza.pi3.mainview.xday.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.BaseXDayContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * List layout of the x-day view: one DayListView per day under a day header, in a grid (one row
 * for up to three days or with xday7SingleLine, else two columns filled by xdayDirection, the
 * first day across both columns with xdayWeekLargeFirst). A week starts on the day chosen by
 * xdayWeekStart. Swiping moves by the number of days shown.
 */
public class DayListViewContainer extends BaseXDayContainer
{
	/**
	 * Julian day of the first cell; cell i shows mBaseDay + i.
	 */
	int					mBaseDay;
	/**
	 * Indexed by day offset, like mHeaders and mDays, with mNumDays entries each.
	 */
	LinearLayout[]		mCells;
	TextView[]			mHeaders;
	DayListView[]		mDays;
	/**
	 * Either mNumDays (a single row) or 2.
	 */
	int					mColumns;
	/**
	 * Only set with two columns and an odd day count, so the first cell spans both columns and the
	 * rest pair up evenly below it.
	 */
	boolean				mLargeFirst;
	/**
	 * True fills column 0 from top to bottom before column 1; false fills each row left to right.
	 */
	boolean				mTopToBottom;

	public DayListViewContainer(MainActivity activity, ViewSwitcher viewSwitcher, int numDays)
	{
		super(activity, viewSwitcher, numDays);

		Context context = activity;
		Prefs prefs = Prefs.getInstance(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);

		// For example, 3 days give 3 columns, 7 days with xday7SingleLine give 7, and 5 or 6 days
		// give 2.
		if (numDays <= 3 || (numDays == 7 && prefs.getBoolean("xday7SingleLine")))
			mColumns = numDays;
		else
			mColumns = 2;
		mLargeFirst = mColumns == 2 && numDays % 2 == 1 && prefs.getBoolean("xdayWeekLargeFirst");
		mTopToBottom = prefs.getInt("xdayDirection") == 0;

		// The starting day goes through the week-start rule, so a 7-day view opens on the
		// configured first weekday.
		mBaseDay = adjustBaseDay(activity.getCurrentDay());

		mCells = new LinearLayout[numDays];
		mHeaders = new TextView[numDays];
		mDays = new DayListView[numDays];
		// Headers use the smaller base size once there are more than three days, since the cells
		// are narrower.
		float headerSize = prefs.applySize("fontDayListP", numDays > 3 ? 13 : 15);
		int pad = Utils.scale(context, 2);
		for (int i = 0; i < numDays; i++) {
			LinearLayout cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);

			TextView header = new TextView(context);
			header.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerSize);
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setGravity(Gravity.CENTER_VERTICAL);
			header.setSingleLine(true);
			header.setEllipsize(TextUtils.TruncateAt.END);
			header.setPadding(pad * 2, pad, pad * 2, pad);
			cell.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			DayListView day = new DayListView(activity, mBaseDay + i, i, numDays, false, numDays > 3, true);
			day.getBoxLines().set(false, false, true, true);
			// Zero height with weight 1 gives the day list all of the cell height the header
			// leaves over.
			cell.addView(day, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

			mCells[i] = cell;
			mHeaders[i] = header;
			mDays[i] = day;
			addView(cell);
		}
		updateHeaders(theme);
	}

	private void updateHeaders(ThemePrefs theme)
	{
		Context context = getContext();
		int today = UtilsDate.getTodayJulianDay();
		for (int i = 0; i < mNumDays; i++) {
			int jd = mBaseDay + i;
			// More than three days give a short weekday plus the day of the month, for example
			// "Tue 14". Fewer give the full weekday plus a medium date.
			String name = UtilsDate.formatDayName(context, jd, today, mNumDays > 3 ? UtilsDate.WEEKDAY_3 : UtilsDate.WEEKDAY_FULL);
			String date = mNumDays > 3
					? String.valueOf(UtilsDate.getMonthDay(UtilsDate.julianDayToDate(jd)))
					: UtilsDate.dateToMediumString(context, UtilsDate.julianDayToDate(jd));
			mHeaders[i].setText(name + " " + date);
			// The background depends on how jd relates to today, and the text color is chosen to
			// contrast with it.
			int color = theme.getDayHeaderColor(jd, today);
			mHeaders[i].setBackgroundColor(color);
			mHeaders[i].setTextColor(Utils.getContrastColor(color));
		}
	}

	/**
	 * Grid slot (column, row) of day i.
	 */
	private int[] getSlot(int i, int rows)
	{
		// A single row puts day i in column i.
		if (mColumns != 2)
			return new int[] { i, 0 };
		if (mLargeFirst) {
			if (i == 0)
				return new int[] { 0, 0 };
			int k = i - 1;
			int subRows = rows - 1;
			// Example with 5 days: rows is 3, so subRows is 2, and days 1 to 4 have k from 0 to 3.
			// Top to bottom they go to (0,1), (0,2), (1,1), (1,2). Left to right they go to (0,1),
			// (1,1), (0,2), (1,2).
			return mTopToBottom ? new int[] { k / subRows, 1 + k % subRows } : new int[] { k % 2, 1 + k / 2 };
		}
		// Example with 5 days and 3 rows: top to bottom gives (0,0), (0,1), (0,2), (1,0), (1,1),
		// leaving (1,2) empty. Left to right gives (0,0), (1,0), (0,1), (1,1), (0,2).
		return mTopToBottom ? new int[] { i / rows, i % rows } : new int[] { i % 2, i / 2 };
	}

	private int getRows()
	{
		if (mColumns != 2)
			return 1;
		// The first day takes a row of its own. Example: 7 days give 1 + 3 = 4 rows.
		if (mLargeFirst)
			return 1 + mNumDays / 2;
		// Rounds up, so 5 days give 3 rows and 6 days also give 3.
		return (mNumDays + 1) / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int rows = getRows();
		int[] colWidths = Utils.getSizeArray(w, mColumns);
		int[] rowHeights = Utils.getSizeArray(h, rows);
		for (int i = 0; i < mNumDays; i++) {
			int[] slot = getSlot(i, rows);
			// The large first cell gets the whole width instead of one column.
			int cw = (mLargeFirst && i == 0) ? w : colWidths[slot[0]];
			mCells[i].measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rowHeights[slot[1]], MeasureSpec.EXACTLY));
		}
		// Takes the full size of both specs whatever their mode, since the cells are sized from
		// it.
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		int h = b - t;
		int rows = getRows();
		int[] colWidths = Utils.getSizeArray(w, mColumns);
		int[] rowHeights = Utils.getSizeArray(h, rows);
		// Each cell is placed at the sum of the widths and heights of the columns and rows before
		// its slot. Its size comes from the measurement done in onMeasure with the same getSlot
		// mapping.
		for (int i = 0; i < mNumDays; i++) {
			int[] slot = getSlot(i, rows);
			int x = 0;
			for (int c = 0; c < slot[0]; c++)
				x += colWidths[c];
			int y = 0;
			for (int rr = 0; rr < slot[1]; rr++)
				y += rowHeights[rr];
			mCells[i].layout(x, y, x + mCells[i].getMeasuredWidth(), y + mCells[i].getMeasuredHeight());
		}
	}

	@Override
	public void reloadData()
	{
		final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// The day is captured so the callback can tell whether this load still matches the shown
		// range.
		final int baseDay = mBaseDay;
		mParent.getLoader().loadModelsInBackground(mNumDays, models, baseDay,
				mParent.isTaskDisplayAllowed(), mParent.isNoteDisplayAllowed(),
				new Runnable() {
					@Override
					public void run() {
						// a newer base day has its own load
						if (baseDay != mBaseDay)
							return;
						mParent.applyTagFilter(models);
						// Each day view gets the whole range's list, not just its own day.
						for (DayListView day : mDays)
							day.setModels(models, mNumDays);
					}
				},
				new Runnable() {
					@Override
					public void run() {
					}
				});
	}

	@Override
	public void refreshDisplay()
	{
		// Rebuilding the headers also moves the today coloring when the date has changed.
		updateHeaders(ThemePrefs.getInstance(getContext()));
		for (DayListView day : mDays)
			day.refreshDisplay();
	}

	@Override
	public void adjustInitialScrolling()
	{
	}

	@Override
	public ArrayList<BaseModel> getAllModels()
	{
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		ArrayList<BaseModel> day = new ArrayList<BaseModel>();
		// A model returned by several day views, such as one spanning days, is kept once, in the
		// order it is first seen.
		for (DayListView view : mDays) {
			day.clear();
			view.getModels(day);
			for (BaseModel model : day)
				if (!list.contains(model))
					list.add(model);
		}
		return list;
	}

	@Override
	public void setBaseDay(int day)
	{
		// Does not load; initNextView calls reloadData right after this.
		mBaseDay = day;
		for (int i = 0; i < mNumDays; i++)
			mDays[i].setCurrentDay(day + i);
		updateHeaders(ThemePrefs.getInstance(getContext()));
	}

	@Override
	public int getBaseDay()
	{
		return mBaseDay;
	}

	@Override
	public int getDayIndex(int julianDay)
	{
		int index = julianDay - mBaseDay;
		// Example: base 100 with 7 days gives 3 for day 103, and -1 for day 107 or 99.
		return index >= 0 && index < mNumDays ? index : -1;
	}

	/**
	 * A week (seven days) starts on the selected day, the first day of the week or Monday
	 * (xdayWeekStart 0, 1, 2); other day counts start on the given day.
	 */
	@Override
	public int adjustBaseDay(int baseDay)
	{
		return adjustWeekStart(getContext(), baseDay, mNumDays);
	}

	/**
	 * The week start for baseDay when numDays is 7 (see adjustBaseDay); idempotent.
	 */
	public static int adjustWeekStart(Context context, int baseDay, int numDays)
	{
		if (numDays != 7)
			return baseDay;
		int firstDay;
		switch (Prefs.getInstance(context).getInt("xdayWeekStart")) {
		case 1:
			firstDay = UtilsDate.getFirstDayOfWeek(context);
			break;
		case 2:
			firstDay = 1;
			break;
		default:
			return baseDay;
		}
		// Example with firstDay 1 (Monday): a base on weekday 3 gives a diff of 2, so the week
		// starts two days earlier. A base on weekday 0 gives -1, which becomes 6. The result's
		// weekday equals firstDay, so calling this again leaves it unchanged.
		int diff = UtilsDate.julianDayToWeekday(baseDay) - firstDay;
		if (diff < 0)
			diff += 7;
		return baseDay - diff;
	}

	@Override
	protected void initNextView(HScrollContainer next, boolean forward)
	{
		BaseXDayContainer container = (BaseXDayContainer)next;
		// Example: base 100 with 7 days prepares 107 going forward and 93 going back.
		container.setBaseDay(mBaseDay + (forward ? mNumDays : -mNumDays));
		container.reloadData();
	}

	@Override
	protected void viewSwitchInProgress(boolean forward)
	{
		// Same arithmetic as initNextView, so the parent's current day matches the page being
		// switched in.
		int baseDay = mBaseDay + (forward ? mNumDays : -mNumDays);
		mParent.setCurrentDay(baseDay);
		if (mListener != null)
			mListener.onBaseDayChanged(this, baseDay);
	}
}
