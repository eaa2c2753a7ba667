package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;

/**
 * Mode 4: one day ("date1"). The time of day of the given "date1" is kept on the new day. With
 * "allowEmpty" the day can be cleared ("none"), which returns 0.
 */
public class DateControlsDatePicker extends BaseDateControls {

	public DateControlsDatePicker(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		final boolean allowEmpty = bundle.getBoolean("allowEmpty");
		long date1 = bundle.getLong("date1");
		if (date1 == 0 && !allowEmpty)
			date1 = System.currentTimeMillis();

		mDay[1] = date1 == 0 ? 0 : dayOf(date1, null);
		mTime[1] = date1 == 0 ? 0 : minutesOf(date1, null);

		final LinearLayout row = addRow(R.string.picker_date);
		if (allowEmpty)
			addField(row, ID_NONE_1, 2);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);

		changed();
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", mDay[1] == 0 ? 0 : toMillis(mDay[1], mTime[1], null));
		bundle.putBoolean("allowEmpty", mNone[1] != null);
	}
}
