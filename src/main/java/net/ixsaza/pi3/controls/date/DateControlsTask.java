package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Mode 1: the start ("date1") and due ("date2") dates of a task, each optional ("none", 0) and
 * each with an optional time ("time1", "time2"). A date without a time is the local midnight of
 * its day. A start after the due date moves the due date along, a due date before the start
 * moves the start.
 */
public class DateControlsTask extends BaseDateControls {

	public DateControlsTask(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		final Prefs prefs = Prefs.getInstance(parent);
		final long date1 = bundle.getLong("date1");
		final long date2 = bundle.getLong("date2");

		mDay[1] = date1 == 0 ? 0 : dayOf(date1, null);
		mDay[2] = date2 == 0 ? 0 : dayOf(date2, null);
		mHasTime[1] = date1 != 0 && bundle.getBoolean("time1");
		mHasTime[2] = date2 != 0 && bundle.getBoolean("time2");
		mTime[1] = mHasTime[1] ? minutesOf(date1, null) : prefs.getInt("appTaskStartTime");
		mTime[2] = mHasTime[2] ? minutesOf(date2, null) : prefs.getInt("appTaskEndTime");

		LinearLayout row = addRow(R.string.label_start);
		addField(row, ID_NONE_1, 2);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);
		addField(row, ID_TIME_1, 3);
		addClearTime(row, 1);

		row = addRow(R.string.label_due);
		addField(row, ID_NONE_2, 2);
		addField(row, ID_MONTHDAY_2, 3);
		addField(row, ID_YEAR_2, 2);
		addField(row, ID_TIME_2, 3);
		addClearTime(row, 2);

		changed();
	}

	long getDate(int set) {
		if (mDay[set] == 0)
			return 0;
		return toMillis(mDay[set], mHasTime[set] ? mTime[set] : 0, null);
	}

	@Override
	protected void dayChanged(int set, int day) {
		mDay[set] = day;
		if (mDay[1] != 0 && mDay[2] != 0 && mDay[1] > mDay[2]) {
			if (set == 1)
				mDay[2] = mDay[1];
			else
				mDay[1] = mDay[2];
		}
	}

	@Override
	protected void timeChanged(int set, int time) {
		if (mDay[set] == 0)
			dayChanged(set, UtilsDate.getTodayJulianDay());
		mTime[set] = time;
		mHasTime[set] = true;
	}

	@Override
	public void updateFloatModel() {
		if (!(mParent.mModel instanceof ModelTask))
			return;

		final ModelTask model = (ModelTask) mParent.mModel;
		model.mStartDate = getDate(1);
		model.mStartDay = mDay[1];
		model.mStartMinutes = mHasTime[1] ? mTime[1] : 0;
		model.mStartDateWithTime = mDay[1] != 0 && mHasTime[1];
		model.mEndDate = getDate(2);
		model.mEndDay = mDay[2];
		model.mEndMinutes = mHasTime[2] ? mTime[2] : 0;
		model.mEndDateWithTime = mDay[2] != 0 && mHasTime[2];

		if (mParent.mSelectorDate != null)
			mParent.mSelectorDate.setFloatModel(model);
	}

	/** Stores the dates as day offsets from today, with their times, as the new-task defaults. */
	public void setDefault() {
		final Prefs prefs = mParent.getPrefs();
		final int today = UtilsDate.getTodayJulianDay();

		prefs.setBoolean("appTaskStartDateShow", mDay[1] != 0);
		prefs.setBoolean("appTaskEndDateShow", mDay[2] != 0);
		if (mDay[1] != 0)
			prefs.setInt("appTaskStartDate", mDay[1] - today);
		if (mDay[2] != 0)
			prefs.setInt("appTaskEndDate", mDay[2] - today);

		prefs.setBoolean("appTaskStartTimeShow", mDay[1] != 0 && mHasTime[1]);
		prefs.setBoolean("appTaskEndTimeShow", mDay[2] != 0 && mHasTime[2]);
		prefs.setInt("appTaskStartTime", mTime[1]);
		prefs.setInt("appTaskEndTime", mTime[2]);
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", getDate(1));
		bundle.putLong("date2", getDate(2));
		bundle.putBoolean("time1", mDay[1] != 0 && mHasTime[1]);
		bundle.putBoolean("time2", mDay[2] != 0 && mHasTime[2]);
	}
}
