package net.ixsaza.pi3.controls.date;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CompactCompoundButton;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Common part of the DateControls panels: up to two sets of fields (day, year, time, time zone,
 * "none"), each a button that checks its id in the activity's radio group so the matching
 * selector is shown. Set 1 holds the ids of IDS_1, set 2 those of IDS_2. A day of 0 means "no
 * date".
 */
abstract class BaseDateControls extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	protected final DateTimeSelectionActivity mParent;
	protected final ThemePrefs mTheme;
	protected final boolean mIs24;

	// index 1 and 2 are used, 0 stays unused so the set number is the index
	protected final int[] mDay = new int[3];
	protected final int[] mTime = new int[3];
	protected final boolean[] mHasTime = new boolean[] { true, true, true };
	protected final String[] mTz = new String[3];

	protected final CompactCompoundButton[] mMonthDay = new CompactCompoundButton[3];
	protected final CompactCompoundButton[] mYear = new CompactCompoundButton[3];
	protected final CompactCompoundButton[] mTimeButton = new CompactCompoundButton[3];
	protected final CompactCompoundButton[] mTzButton = new CompactCompoundButton[3];
	protected final CompactCompoundButton[] mNone = new CompactCompoundButton[3];
	protected final TextView[] mClearTime = new TextView[3];

	BaseDateControls(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;
		mTheme = ThemePrefs.getInstance(parent);
		mIs24 = DateFormat.is24HourFormat(parent);
		setOrientation(LinearLayout.VERTICAL);
		final int pad = Utils.scale(parent, 4);
		setPadding(pad, pad, pad, pad);
	}

	// ----------------------------------------------------------------- time helpers

	static Time newTime(String tz) {
		return TextUtils.isEmpty(tz) ? new Time() : new Time(tz);
	}

	/** Julian day of the moment in the zone (null = device zone). */
	static int dayOf(long millis, String tz) {
		final Time t = newTime(tz);
		t.set(millis);
		return Time.getJulianDay(millis, t.gmtoff);
	}

	/** Minutes since midnight of the moment in the zone. */
	static int minutesOf(long millis, String tz) {
		final Time t = newTime(tz);
		t.set(millis);
		return t.hour * 60 + t.minute;
	}

	/** The moment of the day and minutes in the zone. */
	static long toMillis(int day, int minutes, String tz) {
		final Time t = newTime(tz);
		t.setJulianDay(day);
		t.hour = minutes / 60;
		t.minute = minutes % 60;
		t.second = 0;
		return t.normalize(true);
	}

	/** Which set an id belongs to: 1, 2, or 0 for none (such as -1). */
	static int setOf(int which) {
		for (int id : IDS_1)
			if (id == which)
				return 1;
		for (int id : IDS_2)
			if (id == which)
				return 2;
		return 0;
	}

	// ----------------------------------------------------------------- building

	/** A row with a label on the left, the fields follow through addField. */
	protected LinearLayout addRow(int labelRes) {
		final LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if (labelRes != 0) {
			final TextView label = new TextView(getContext());
			label.setText(labelRes);
			label.setTextColor(mTheme.getColor(7));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			label.setMinWidth(Utils.scale(getContext(), 50));
			row.addView(label);
		}

		addView(row);
		return row;
	}

	/**
	 * A field of the panel: a control of the activity's radio group, so that checking it shows the
	 * selector for it.
	 */
	protected CompactCompoundButton addField(LinearLayout row, final int id, float weight) {
		final CompactCompoundButton button = mParent.mGroup.addControl(id);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fieldClicked(id);
			}
		});
		row.addView(button);

		final int set = setOf(id);
		switch (id) {
		case ID_MONTHDAY_1:
		case ID_MONTHDAY_2:
			mMonthDay[set] = button;
			break;
		case ID_YEAR_1:
		case ID_YEAR_2:
			mYear[set] = button;
			break;
		case ID_TIME_1:
		case ID_TIME_2:
			mTimeButton[set] = button;
			break;
		case ID_TZ_1:
		case ID_TZ_2:
			mTzButton[set] = button;
			break;
		case ID_NONE_1:
		case ID_NONE_2:
			mNone[set] = button;
			break;
		}
		return button;
	}

	/** A small button after the time field that takes the time off the date. */
	protected void addClearTime(LinearLayout row, final int set) {
		final TextView clear = new TextView(getContext());
		clear.setText("\u00d7");
		clear.setGravity(Gravity.CENTER);
		clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		clear.setTextColor(mTheme.getColor(4));
		clear.setMinWidth(Utils.scale(getContext(), 36));
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHasTime[set] = false;
				// the time selector would show a time that is no longer there
				if (setOf(mParent.mGroup.getCheckedControl()) == set
						&& mParent.mGroup.getCheckedControl() == (set == 1 ? ID_TIME_1 : ID_TIME_2))
					mParent.mGroup.checkControl(set == 1 ? ID_MONTHDAY_1 : ID_MONTHDAY_2);
				changed();
				mParent.updateControls(false);
			}
		});
		row.addView(clear);
		mClearTime[set] = clear;
	}

	protected CheckBox addCheckBox(int labelRes, boolean checked, CompoundButton.OnCheckedChangeListener l) {
		final CheckBox box = new CheckBox(getContext());
		box.setText(labelRes);
		box.setTextColor(mTheme.getColor(4));
		box.setChecked(checked);
		box.setOnCheckedChangeListener(l);
		addView(box);
		return box;
	}

	// ----------------------------------------------------------------- DateControls

	@Override
	public int getDay(int which) {
		final int set = setOf(which);
		return set == 0 ? 0 : mDay[set];
	}

	@Override
	public int getTime(int which) {
		final int set = setOf(which);
		return set == 0 ? 0 : mTime[set];
	}

	@Override
	public String getTz(int which) {
		final int set = setOf(which);
		return set == 0 ? null : mTz[set];
	}

	@Override
	public void setDay(int which, int day) {
		final int set = setOf(which);
		if (set == 0 || day == 0)
			return;
		dayChanged(set, day);

		// a day picked while "none" is checked gives the set its date back
		if (which == ID_NONE_1 || which == ID_NONE_2)
			mParent.mGroup.checkControl(set == 1 ? ID_MONTHDAY_1 : ID_MONTHDAY_2);
		changed();
	}

	@Override
	public void setTime(int which, int time) {
		final int set = setOf(which);
		if (set == 0)
			return;
		timeChanged(set, time);
		changed();
	}

	@Override
	public void setTz(int which, String tz) {
		final int set = setOf(which);
		if (set == 0)
			return;
		mTz[set] = tz;
		changed();
	}

	@Override
	public void selectFirstField() {
		mParent.mGroup.checkControl(ID_MONTHDAY_1);
	}

	@Override
	public void updateFloatModel() {
	}

	@Override
	public boolean hasTzEditor() {
		return false;
	}

	/** Takes a day for the set; a set without a date gets one. */
	protected void dayChanged(int set, int day) {
		mDay[set] = day;
	}

	/** Takes a time for the set; a set without a date gets today. */
	protected void timeChanged(int set, int time) {
		if (mDay[set] == 0)
			mDay[set] = UtilsDate.getTodayJulianDay();
		mTime[set] = time;
		mHasTime[set] = true;
	}

	/** Clears the date of a set, as the "none" field does. */
	protected void clearDay(int set) {
		mDay[set] = 0;
		mHasTime[set] = false;
		changed();
	}

	protected void changed() {
		refresh();
		updateFloatModel();
	}

	// ----------------------------------------------------------------- labels

	/** Updates every label from the state. */
	protected void refresh() {
		for (int set = 1; set <= 2; set++) {
			final boolean hasDay = mDay[set] != 0;
			final long dayMillis = hasDay ? UtilsDate.julianDayToDate(mDay[set]) : 0;

			if (mMonthDay[set] != null)
				mMonthDay[set].setText(hasDay
						? DateUtils.formatDateTime(getContext(), dayMillis,
								DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
										| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
										| DateUtils.FORMAT_ABBREV_MONTH)
						: "-");

			if (mYear[set] != null) {
				final Time t = new Time();
				if (hasDay)
					t.setJulianDay(mDay[set]);
				mYear[set].setText(hasDay ? String.valueOf(t.year) : "-");
			}

			if (mTimeButton[set] != null)
				mTimeButton[set].setText(hasDay && mHasTime[set] ? formatTime(mTime[set]) : "--:--");

			if (mClearTime[set] != null)
				mClearTime[set].setVisibility(hasDay && mHasTime[set] && mTimeButton[set].getVisibility() == VISIBLE
						? VISIBLE : INVISIBLE);

			if (mTzButton[set] != null)
				mTzButton[set].setText(formatTz(mTz[set], hasDay ? toMillis(mDay[set], mTime[set], mTz[set])
						: System.currentTimeMillis()));

			if (mNone[set] != null)
				mNone[set].setText(R.string.label_none);
		}
	}

	String formatTime(int minutes) {
		final int h = minutes / 60;
		final int m = minutes % 60;
		if (mIs24)
			return String.format(Locale.getDefault(), "%d:%02d", h, m);
		return String.format(Locale.getDefault(), "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM");
	}

	static String formatTz(String tz, long when) {
		final TimeZone zone = TextUtils.isEmpty(tz) ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
		return zone.getDisplayName(zone.inDaylightTime(new java.util.Date(when)), TimeZone.SHORT, Locale.getDefault());
	}

	/** A tap on a field: "none" clears the date of its set, the others just get checked. */
	protected void fieldClicked(int id) {
		if (id == ID_NONE_1 || id == ID_NONE_2)
			clearDay(setOf(id));
		else if ((id == ID_TIME_1 || id == ID_TIME_2) && !mHasTime[setOf(id)]) {
			// checking an empty time field gives the set its default time
			timeChanged(setOf(id), mTime[setOf(id)]);
			changed();
		}
		mParent.mGroup.checkControl(id);
	}
}
