package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * Mode 0: the start and end of an event, each with day, year, time and time zone, and the all-day
 * flag. Timed values are read and written in the time zone of their set ("tz1", "tz2"; none means
 * the device zone). All-day values are the local midnights of the first and the last day, as
 * ActionEvent.editDate expects them.
 */
public class DateControlsEvent extends BaseDateControls {
	boolean mAllDay;
	CheckBox mAllDayBox;

	public DateControlsEvent(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		mAllDay = bundle.getBoolean("allDay");
		mTz[1] = bundle.getString("tz1");
		mTz[2] = bundle.getString("tz2");

		final long date1 = bundle.getLong("date1");
		long date2 = bundle.getLong("date2");
		if (date2 < date1)
			date2 = date1;

		if (mAllDay) {
			mDay[1] = dayOf(date1, null);
			mDay[2] = dayOf(date2, null);
			// timed values to start from when all-day is turned off
			final Prefs prefs = Prefs.getInstance(parent);
			mTime[1] = 9 * 60;
			mTime[2] = Math.min(mTime[1] + (prefs.getBoolean("appEventAllDay") ? 60 : prefs.getInt("appEventDuration")), 24 * 60 - 1);
		} else {
			mDay[1] = dayOf(date1, mTz[1]);
			mDay[2] = dayOf(date2, mTz[2]);
			mTime[1] = minutesOf(date1, mTz[1]);
			mTime[2] = minutesOf(date2, mTz[2]);
		}

		LinearLayout row = addRow(R.string.label_from);
		addField(row, ID_MONTHDAY_1, 3);
		addField(row, ID_YEAR_1, 2);
		addField(row, ID_TIME_1, 2);
		addField(row, ID_TZ_1, 2);

		row = addRow(R.string.label_to);
		addField(row, ID_MONTHDAY_2, 3);
		addField(row, ID_YEAR_2, 2);
		addField(row, ID_TIME_2, 2);
		addField(row, ID_TZ_2, 2);

		mAllDayBox = addCheckBox(R.string.label_all_day, mAllDay, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAllDay(isChecked);
			}
		});

		updateShowTz();
	}

	void setAllDay(boolean allDay) {
		mAllDay = allDay;

		final int checked = mParent.mGroup.getCheckedControl();
		if (allDay && (checked == ID_TIME_1 || checked == ID_TZ_1))
			mParent.mGroup.checkControl(ID_MONTHDAY_1);
		else if (allDay && (checked == ID_TIME_2 || checked == ID_TZ_2))
			mParent.mGroup.checkControl(ID_MONTHDAY_2);

		updateShowTz();
		mParent.updateControls(false);
	}

	/** Shows the time fields unless all-day, and the zone fields when the pref asks for them. */
	public void updateShowTz() {
		final boolean showTz = !mAllDay && mParent.getPrefs().getBoolean("appShowTimezoneEdit");
		for (int set = 1; set <= 2; set++) {
			mTimeButton[set].setVisibility(mAllDay ? View.GONE : View.VISIBLE);
			mTzButton[set].setVisibility(showTz ? View.VISIBLE : View.GONE);
		}
		changed();
	}

	long getStart() {
		return mAllDay ? toMillis(mDay[1], 0, null) : toMillis(mDay[1], mTime[1], mTz[1]);
	}

	long getEnd() {
		return mAllDay ? toMillis(mDay[2], 0, null) : toMillis(mDay[2], mTime[2], mTz[2]);
	}

	@Override
	protected void dayChanged(int set, int day) {
		if (set == 1) {
			// the end follows the start by the same number of days
			mDay[2] += day - mDay[1];
			mDay[1] = day;
		} else {
			mDay[2] = day;
			if (getEnd() < getStart())
				mDay[1] = mDay[2];
			if (getEnd() < getStart())
				mTime[1] = mTime[2];
		}
	}

	@Override
	protected void timeChanged(int set, int time) {
		if (set == 1) {
			// the end keeps the duration
			final long duration = getEnd() - getStart();
			mTime[1] = time;
			final long end = getStart() + duration;
			mDay[2] = dayOf(end, mTz[2]);
			mTime[2] = minutesOf(end, mTz[2]);
		} else {
			mTime[2] = time;
			if (getEnd() < getStart()) {
				mDay[1] = mDay[2];
				mTime[1] = mTime[2];
			}
		}
	}

	@Override
	public boolean hasTzEditor() {
		return true;
	}

	@Override
	public void updateFloatModel() {
		if (!(mParent.mModel instanceof ModelInstance))
			return;

		final ModelInstance model = (ModelInstance) mParent.mModel;
		model.allDay = mAllDay;
		model.startMillis = getStart();
		model.endMillis = getEnd();
		model.startDay = mAllDay ? mDay[1] : dayOf(model.startMillis, null);
		model.endDay = mAllDay ? mDay[2] : dayOf(model.endMillis, null);
		model.startTime = mAllDay ? 0 : minutesOf(model.startMillis, null);
		model.endTime = mAllDay ? 0 : minutesOf(model.endMillis, null);

		if (mParent.mSelectorDate != null)
			mParent.mSelectorDate.setFloatModel(model);
	}

	/** Stores all-day and the duration (days when all-day, else minutes) as the defaults. */
	public void setDefault() {
		final Prefs prefs = mParent.getPrefs();
		prefs.setBoolean("appEventAllDay", mAllDay);
		prefs.setInt("appEventDuration", mAllDay
				? mDay[2] - mDay[1] + 1
				: (int) ((getEnd() - getStart()) / 60000L));
	}

	@Override
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", getStart());
		bundle.putLong("date2", getEnd());
		bundle.putBoolean("allDay", mAllDay);
		bundle.putString("tz1", mTz[1]);
		bundle.putString("tz2", mTz[2]);
	}
}
