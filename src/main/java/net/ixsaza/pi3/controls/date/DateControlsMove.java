package net.ixsaza.pi3.controls.date;

import android.os.Bundle;

/**
 * Mode 2: the new start ("date1") of a moved event, a day and a time like mode 3.
 */
public class DateControlsMove extends DateControlsDateTimePicker {

	public DateControlsMove(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent, bundle);
	}
}
