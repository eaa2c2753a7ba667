package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;

/**
 * Mode 8: a range of days from "date1" to "date2" (both the local midnights of the first and the
 * last day). Moving the first day keeps the length; a last day before the first moves the first.
 */
public class DateControlsDateRange extends BaseDateControls {

	public DateControlsDateRange(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		long date1 = bundle.getLong("date1");
		if (date1 == 0)
			date1 = System.currentTimeMillis();
		long date2 = bundle.getLong("date2");
		if (date2 < date1)
			date2 = date1;

		mDay[1] = dayOf(date1, null);
		mDay[2] = dayOf(date2, null);

		LinearLayout row = addRow(R.string.label_from);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);

		row = addRow(R.string.label_to);
		addField(row, ID_MONTHDAY_2, 3);
		addField(row, ID_YEAR_2, 2);

		changed();
	}

	@Override
	protected void dayChanged(int set, int day) {
		if (set == 1) {
			mDay[2] += day - mDay[1];
			mDay[1] = day;
		} else {
			mDay[2] = day;
			if (mDay[2] < mDay[1])
				mDay[1] = mDay[2];
		}
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", toMillis(mDay[1], 0, null));
		bundle.putLong("date2", toMillis(mDay[2], 0, null));
	}
}
