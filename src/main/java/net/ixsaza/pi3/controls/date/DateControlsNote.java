/*
 * Shows one pin row of an optional none field, day, year and time fields and a clear-time control,
 * all kept in slot 1's day, minutes and has-time flag.
 */
package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;

/**
 * Mode 6: the day a note is pinned to ("date1"), with an optional time ("time1"). With
 * "allowEmpty" the pin can be cleared ("none"), which returns 0.
 */
public class DateControlsNote extends BaseDateControls {

	public DateControlsNote(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		final boolean allowEmpty = bundle.getBoolean("allowEmpty");
		long date1 = bundle.getLong("date1");
		if (date1 == 0 && !allowEmpty)
			date1 = System.currentTimeMillis();

		mDay[1] = date1 == 0 ? 0 : dayOf(date1, null);
		// A cleared pin never has a time. Without a time, the minute slot still holds 9:00 as the
		// value to start from.
		mHasTime[1] = date1 != 0 && bundle.getBoolean("time1");
		mTime[1] = mHasTime[1] ? minutesOf(date1, null) : 9 * 60;

		final LinearLayout row = addRow(R.string.label_pin_to_date);
		if (allowEmpty)
			addField(row, ID_NONE_1, 2);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);
		addField(row, ID_TIME_1, 3);
		addClearTime(row, 1);

		changed();
	}

	@Override
	public void saveState(Bundle bundle) {
		final boolean hasTime = mDay[1] != 0 && mHasTime[1];
		// Day 0 means no pin and saves 0. A pin without a time saves minute 0 of its day.
		bundle.putLong("date1", mDay[1] == 0 ? 0 : toMillis(mDay[1], hasTime ? mTime[1] : 0, null));
		bundle.putBoolean("time1", hasTime);
		bundle.putBoolean("allowEmpty", mNone[1] != null);
	}
}
