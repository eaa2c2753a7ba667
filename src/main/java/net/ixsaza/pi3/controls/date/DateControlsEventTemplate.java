package net.ixsaza.pi3.controls.date;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Mode 5: the times of an event template. A template has no day of its own: a timed template keeps
 * a start and an end time (an end before the start falls on the next day), an all-day one a
 * number of days. "date1" may be 0 (a template without a time); it is then read as today at 9:00
 * with the duration that date2 - date1 gives.
 */
public class DateControlsEventTemplate extends BaseDateControls {
	boolean mAllDay;
	int mDays;
	LinearLayout mTimeRow1;
	LinearLayout mTimeRow2;
	LinearLayout mDaysRow;
	TextView mDaysLabel;

	public DateControlsEventTemplate(DateTimeSelectionActivity parent, Bundle bundle) {
		super(parent);

		mAllDay = bundle.getBoolean("allDay");
		mTz[1] = bundle.getString("tz1");
		mTz[2] = bundle.getString("tz2");

		long date1 = bundle.getLong("date1");
		long date2 = bundle.getLong("date2");
		long duration = date2 - date1;
		if (duration < 0)
			duration = 30 * 60000L;

		if (date1 == 0) {
			date1 = toMillis(UtilsDate.getTodayJulianDay(), 9 * 60, null);
			date2 = date1 + duration;
		}

		mDay[1] = dayOf(date1, null);
		mDay[2] = mDay[1];
		if (mAllDay) {
			mDays = Math.max(1, dayOf(date2, null) - mDay[1] + 1);
			mTime[1] = 9 * 60;
			mTime[2] = 10 * 60;
		} else {
			mDays = 1;
			mTime[1] = minutesOf(date1, null);
			mTime[2] = minutesOf(date2, null);
		}

		mTimeRow1 = addRow(R.string.label_from);
		addField(mTimeRow1, ID_TIME_1, 1);
		mTimeRow2 = addRow(R.string.label_to);
		addField(mTimeRow2, ID_TIME_2, 1);

		mDaysRow = addRow(0);
		mDaysRow.addView(stepButton("\u2212", -1));
		mDaysLabel = new TextView(parent);
		mDaysLabel.setGravity(Gravity.CENTER);
		mDaysLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		mDaysLabel.setTextColor(mTheme.getColor(4));
		mDaysLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mDaysRow.addView(mDaysLabel);
		mDaysRow.addView(stepButton("+", 1));

		addCheckBox(R.string.label_all_day, mAllDay, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAllDay = isChecked;
				updateAllDay();
				if (!isChecked)
					mParent.mGroup.checkControl(ID_TIME_1);
			}
		});

		updateAllDay();
	}

	private TextView stepButton(String text, final int step) {
		final TextView button = new TextView(getContext());
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		button.setTextColor(mTheme.getColor(4));
		button.setMinWidth(Utils.scale(getContext(), 48));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDays = Math.max(1, mDays + step);
				changed();
			}
		});
		return button;
	}

	void updateAllDay() {
		mTimeRow1.setVisibility(mAllDay ? View.GONE : View.VISIBLE);
		mTimeRow2.setVisibility(mAllDay ? View.GONE : View.VISIBLE);
		mDaysRow.setVisibility(mAllDay ? View.VISIBLE : View.GONE);
		// an all-day template has nothing a selector could pick
		mParent.setHideSelectors(mAllDay);
		changed();
	}

	@Override
	protected void refresh() {
		super.refresh();
		if (mDaysLabel != null)
			mDaysLabel.setText(UtilsDate.formatInterval(getContext(), mDays, R.string.label_day, R.string.label_days));
	}

	@Override
	public void selectFirstField() {
		mParent.mGroup.checkControl(ID_TIME_1);
	}

	@Override
	protected void timeChanged(int set, int time) {
		mTime[set] = time;
	}

	long getStart() {
		return mAllDay ? toMillis(mDay[1], 0, null) : toMillis(mDay[1], mTime[1], null);
	}

	long getEnd() {
		if (mAllDay)
			return toMillis(mDay[1] + mDays - 1, 0, null);
		// an end before the start is on the next day
		return toMillis(mTime[2] < mTime[1] ? mDay[1] + 1 : mDay[1], mTime[2], null);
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
