/*
 * Builds one row of day, year and time fields over slot 1 of the base day and minute arrays, and
 * saves them as one instant.
 */
package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;

/**
 * Mode 3: one moment ("date1", day and time). An absent or 0 "date1" starts from now.
 */
public class DateControlsDateTimePicker extends BaseDateControls {

	public DateControlsDateTimePicker(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		// Bundle.getLong gives 0 for a missing key, so an absent date and a zero date are handled
		// the same way.
		long date1 = bundle.getLong("date1");
		if (date1 == 0)
			date1 = System.currentTimeMillis();

		mDay[1] = dayOf(date1, null);
		mTime[1] = minutesOf(date1, null);

		final LinearLayout row = addRow(R.string.picker_date_time);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);
		addField(row, ID_TIME_1, 2);

		changed();
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", toMillis(mDay[1], mTime[1], null));
	}
}
