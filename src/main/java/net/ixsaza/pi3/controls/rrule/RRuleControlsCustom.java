/*
 * A scrolling panel for editing a custom recurrence rule. It has an interval stepper, a frequency
 * radio group, weekday boxes that show only for a weekly rule, and a monthly choice that shows
 * only for a monthly rule. setRRule loads a rule and its base date into these views while
 * mUpdating is raised, so their listeners stay silent and nothing is reported. After that, every
 * user edit goes to edited(). edited() builds a new RRule from the views, copies the week start,
 * UNTIL and COUNT from the previous rule, refreshes visibility and the interval label, and passes
 * the rule to the listener.
 */
package net.ixsaza.pi3.controls.rrule;

import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Free recurrence: the frequency (daily, weekly, monthly, yearly), the interval ("every N"), the
 * weekdays of a weekly rule and, for a monthly rule, the day of the month or the n-th weekday of
 * the base date. Every edit hands the new rule, with the end (UNTIL or COUNT) of the current one,
 * to the listener.
 */
public class RRuleControlsCustom extends ScrollView {
	/**
	 * mFreq indexes both FREQS and the parallel FREQ_LABELS. Each frequency button has id index +
	 * 1, because the group reports -1 when nothing is checked.
	 */
	static final Frequency[] FREQS = { Frequency.DAILY, Frequency.WEEKLY, Frequency.MONTHLY, Frequency.YEARLY };
	static final int[] FREQ_LABELS = {
		R.string.picker_rec_days, R.string.picker_rec_weeks, R.string.picker_rec_months, R.string.picker_rec_years };

	/** Highest interval offered. */
	static final int MAX_INTERVAL = 99;

	final OnRRuleChangeListener mListener;
	final ThemePrefs mTheme;

	final RadioGroup mFreqGroup;
	final TextView mIntervalLabel;
	final LinearLayout mWeekdays;
	final CheckBox[] mDayBoxes = new CheckBox[7];
	final RadioGroup mMonthGroup;
	final RadioButton mByMonthDay;
	final RadioButton mByWeekday;

	/**
	 * The last rule given or built. edited() copies its end into the next rule and then replaces
	 * it.
	 */
	RRule mRRule;
	long mBaseDate;
	int mFreq;
	int mInterval = 1;
	/**
	 * Raised while setRRule sets the views, so the change listeners do not call edited().
	 */
	boolean mUpdating;

	public RRuleControlsCustom(RRuleConfigureActivity ctx, OnRRuleChangeListener listener) {
		super(ctx);
		mListener = listener;
		mTheme = ThemePrefs.getInstance(ctx);

		final LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		final int pad = Utils.scale(ctx, 8);
		root.setPadding(pad, pad, pad, pad);
		addView(root);

		// every N <unit>
		final LinearLayout intervalRow = new LinearLayout(ctx);
		intervalRow.setOrientation(LinearLayout.HORIZONTAL);
		intervalRow.setGravity(Gravity.CENTER_VERTICAL);
		intervalRow.addView(stepButton("\u2212", -1));
		mIntervalLabel = label(ctx, "");
		mIntervalLabel.setGravity(Gravity.CENTER);
		mIntervalLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		intervalRow.addView(mIntervalLabel);
		intervalRow.addView(stepButton("+", 1));
		root.addView(intervalRow);

		mFreqGroup = new RadioGroup(ctx);
		mFreqGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < FREQS.length; i++) {
			final RadioButton button = new RadioButton(ctx);
			// An id of i + 1 lets the listener recover the index as checkedId - 1. For example, id
			// 3 is MONTHLY.
			button.setId(i + 1);
			button.setText(FREQ_LABELS[i]);
			button.setTextColor(mTheme.getColor(4));
			mFreqGroup.addView(button);
		}
		mFreqGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is -1 when the group is cleared.
				if (mUpdating || checkedId <= 0)
					return;
				mFreq = checkedId - 1;
				edited();
			}
		});
		root.addView(mFreqGroup);

		// the weekdays of a weekly rule, Sunday first as Weekday numbers them
		mWeekdays = new LinearLayout(ctx);
		mWeekdays.setOrientation(LinearLayout.HORIZONTAL);
		// getShortWeekdays is indexed by Calendar day constants starting at 1 for Sunday, with
		// index 0 unused. So box i takes names[i + 1] and runs Sunday to Saturday, the same order
		// as Time.weekDay.
		final String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			final CheckBox box = new CheckBox(ctx);
			box.setText(names[i + 1]);
			box.setTextColor(mTheme.getColor(4));
			box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			box.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!mUpdating)
						edited();
				}
			});
			mDayBoxes[i] = box;
			mWeekdays.addView(box);
		}
		root.addView(mWeekdays);

		// a monthly rule repeats on the day of the month or on the n-th weekday
		mMonthGroup = new RadioGroup(ctx);
		mMonthGroup.setOrientation(RadioGroup.VERTICAL);
		mByMonthDay = new RadioButton(ctx);
		// Id 2 means "n-th weekday". edited() tests for exactly that id, and any other id gives a
		// day of the month.
		mByMonthDay.setId(1);
		mByMonthDay.setTextColor(mTheme.getColor(4));
		mMonthGroup.addView(mByMonthDay);
		mByWeekday = new RadioButton(ctx);
		mByWeekday.setId(2);
		mByWeekday.setTextColor(mTheme.getColor(4));
		mMonthGroup.addView(mByWeekday);
		mMonthGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!mUpdating)
					edited();
			}
		});
		root.addView(mMonthGroup);
	}

	static TextView label(RRuleConfigureActivity ctx, CharSequence text) {
		final TextView view = new TextView(ctx);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setTextColor(ThemePrefs.getInstance(ctx).getColor(4));
		return view;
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
				// Clamps to 1..MAX_INTERVAL. Pressing + at 99 leaves 99, and pressing − at 1
				// leaves 1, yet edited() still runs and reports the same rule again.
				mInterval = Math.max(1, Math.min(MAX_INTERVAL, mInterval + step));
				edited();
			}
		});
		return button;
	}

	/** The n-th (1..4, or -1 for the last) occurrence of its weekday in the month of the date. */
	static int weekOfMonth(Time t) {
		// Only the day of the month is used. Days 1–7 give 1, 8–14 give 2 and 22–28 give 4. Days
		// 29–31 give (28..30)/7 + 1 = 5, which is mapped to -1.
		final int n = (t.monthDay - 1) / 7 + 1;
		return n > 4 ? -1 : n;
	}

	public void setRRule(RRule rrule, long baseDate) {
		mRRule = rrule;
		mBaseDate = baseDate;

		final Time base = new Time();
		base.set(baseDate);

		mUpdating = true;

		// Without a rule the panel starts as daily, every 1.
		mFreq = 0;
		mInterval = 1;
		final boolean[] days = new boolean[7];
		boolean byWeekday = false;

		if (rrule != null) {
			// A frequency outside FREQS, such as hourly, leaves mFreq at 0 and shows as daily.
			for (int i = 0; i < FREQS.length; i++)
				if (FREQS[i] == rrule.getFreq())
					mFreq = i;
			// An unset or zero interval is shown as 1.
			mInterval = Math.max(1, rrule.getInterval());
			for (WeekdayNum day : rrule.getByDay()) {
				// The Weekday ordinal picks the box. Any BYDAY entry with a number, such as 2TU or
				// -1FR, selects the n-th-weekday monthly choice.
				days[day.wday.ordinal()] = true;
				if (day.num != 0)
					byWeekday = true;
			}
		}
		// a weekly rule without weekdays repeats on the weekday of the base date
		boolean any = false;
		for (boolean d : days)
			any |= d;
		// This also runs when there is no rule, so the base date's weekday box starts checked.
		if (!any)
			days[base.weekDay] = true;

		mFreqGroup.check(mFreq + 1);
		for (int i = 0; i < 7; i++)
			mDayBoxes[i].setChecked(days[i]);

		final String[] weekdayNames = new DateFormatSymbols().getWeekdays();
		final int n = weekOfMonth(base);
		// Both monthly labels come from the base date, not from the rule's BYMONTHDAY or BYDAY.
		// weekdayNames is also indexed from 1 for Sunday, hence weekDay + 1.
		mByMonthDay.setText(getContext().getString(R.string.picker_rec_on_day_template, base.monthDay));
		mByWeekday.setText(getContext().getString(n < 0 ? R.string.picker_rec_on_last_template : R.string.picker_rec_on_nth_template,
				n, weekdayNames[base.weekDay + 1]));
		mMonthGroup.check(byWeekday ? 2 : 1);

		mUpdating = false;
		// Runs after mUpdating is lowered but does not call edited(), so loading a rule never
		// notifies the listener.
		updateViews();
	}

	void updateViews() {
		final Frequency freq = FREQS[mFreq];
		mWeekdays.setVisibility(freq == Frequency.WEEKLY ? VISIBLE : GONE);
		mMonthGroup.setVisibility(freq == Frequency.MONTHLY ? VISIBLE : GONE);
		mIntervalLabel.setText(getContext().getString(R.string.picker_rec_every_template, mInterval,
				getContext().getString(FREQ_LABELS[mFreq])));
	}

	/** Builds the rule from the controls and hands it on. */
	void edited() {
		final Time base = new Time();
		base.set(mBaseDate);

		// A new rule each time, so parts this panel does not edit (BYMONTH, BYSETPOS and so on)
		// are not carried over; only the end and week start are.
		final RRule rrule = new RRule();
		final Frequency freq = FREQS[mFreq];
		rrule.setFreq(freq);
		rrule.setInterval(mInterval);

		if (freq == Frequency.WEEKLY) {
			final List<WeekdayNum> days = new ArrayList<>();
			for (int i = 0; i < 7; i++)
				if (mDayBoxes[i].isChecked())
					days.add(new WeekdayNum(0, Weekday.values()[i]));
			// If every box is unchecked, the rule still gets the base weekday, but the box itself
			// stays unchecked.
			if (days.isEmpty())
				days.add(new WeekdayNum(0, Weekday.values()[base.weekDay]));
			rrule.setByDay(days);
		} else if (freq == Frequency.MONTHLY) {
			// For a base date on the 10th, a Tuesday, this gives (10 - 1) / 7 + 1 = 2, so
			// BYDAY=2TU. Otherwise it gives BYMONTHDAY=10.
			if (mMonthGroup.getCheckedRadioButtonId() == 2) {
				final List<WeekdayNum> days = new ArrayList<>();
				days.add(new WeekdayNum(weekOfMonth(base), Weekday.values()[base.weekDay]));
				rrule.setByDay(days);
			} else
				rrule.setByMonthDay(new int[] { base.monthDay });
		}

		// The end of the previous rule survives every edit. Because mRRule is replaced just below,
		// later edits copy it from this rule in turn.
		if (mRRule != null) {
			rrule.setWkSt(mRRule.getWkSt());
			rrule.setUntil(mRRule.getUntil());
			rrule.setCount(mRRule.getCount());
		}

		mRRule = rrule;
		updateViews();
		mListener.onRRuleChanged(rrule);
	}
}
