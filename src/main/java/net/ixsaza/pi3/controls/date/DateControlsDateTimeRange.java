/*
 * Keeps two day-and-minute slots, 1 for the start and 2 for the end, and edits them through the
 * dayChanged and timeChanged hooks. Every comparison goes through getDate, which joins one slot
 * into milliseconds with a null zone.
 */
package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;

/**
 * Mode 7: a span from "date1" to "date2", each a day and a time in the device zone. Moving the
 * start keeps the length of the span; an end before the start moves the start to it.
 */
public class DateControlsDateTimeRange extends BaseDateControls {

	public DateControlsDateTimeRange(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		long date1 = bundle.getLong("date1");
		if (date1 == 0)
			date1 = System.currentTimeMillis();
		// An end before the start, and an absent end (0), is raised to the start, which gives a
		// span of length zero.
		long date2 = bundle.getLong("date2");
		if (date2 < date1)
			date2 = date1;

		mDay[1] = dayOf(date1, null);
		mTime[1] = minutesOf(date1, null);
		mDay[2] = dayOf(date2, null);
		mTime[2] = minutesOf(date2, null);

		LinearLayout row = addRow(R.string.label_from);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);
		addField(row, ID_TIME_1, 2);

		row = addRow(R.string.label_to);
		addField(row, ID_MONTHDAY_2, 3);
		addField(row, ID_YEAR_2, 2);
		addField(row, ID_TIME_2, 2);

		changed();
	}

	long getDate(int set) {
		return toMillis(mDay[set], mTime[set], null);
	}

	/**
	 * Measures the span before the start moves, then splits the new start plus that span back into
	 * day and minutes. For example, a start moved from day 10, 23:00 to day 12 with a two-hour
	 * span ends on day 13 at 01:00.
	 */
	private void moveStart(int day, int time) {
		final long length = getDate(2) - getDate(1);
		mDay[1] = day;
		mTime[1] = time;
		final long end = getDate(1) + length;
		mDay[2] = dayOf(end, null);
		mTime[2] = minutesOf(end, null);
	}

	@Override
	protected void dayChanged(int set, int day) {
		if (set == 1)
			moveStart(day, mTime[1]);
		else {
			mDay[2] = day;
			if (getDate(2) < getDate(1)) {
				mDay[1] = mDay[2];
				mTime[1] = mTime[2];
			}
		}
	}

	@Override
	protected void timeChanged(int set, int time) {
		if (set == 1)
			moveStart(mDay[1], time);
		else {
			mTime[2] = time;
			if (getDate(2) < getDate(1)) {
				mDay[1] = mDay[2];
				mTime[1] = mTime[2];
			}
		}
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", getDate(1));
		bundle.putLong("date2", getDate(2));
	}
}
