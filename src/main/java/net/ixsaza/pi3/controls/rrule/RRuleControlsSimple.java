/*
 * A single radio list of preset recurrences that maps a rule to a preset and back. setRRule
 * classifies the incoming rule with kindOf and checks the matching button, or clears the group
 * when no preset fits; mUpdating keeps that from reporting a change. A user's choice goes through
 * makeRule, which copies the end from the current rule. The result is stored and passed to the
 * listener. isSimple exposes the same classification to other code, so it can decide whether a
 * rule can be shown here.
 */
package net.ixsaza.pi3.controls.rrule;

import android.text.format.Time;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * The common recurrences as one list of choices: none, daily, every weekday, weekly, every two
 * weeks, monthly and yearly, each on the weekday or day of the base date. A choice keeps the end
 * (UNTIL or COUNT) of the current rule, which is edited elsewhere.
 */
public class RRuleControlsSimple extends ScrollView {
	/**
	 * Each kind equals its index in LABELS, and its button id is kind + 1.
	 */
	static final int NONE = 0;
	static final int DAILY = 1;
	static final int WEEKDAYS = 2;
	static final int WEEKLY = 3;
	static final int BIWEEKLY = 4;
	static final int MONTHLY = 5;
	static final int YEARLY = 6;

	static final int[] LABELS = {
		R.string.label_none,
		R.string.picker_rec_daily,
		R.string.picker_rec_weekdays,
		R.string.picker_rec_weekly,
		R.string.picker_rec_biweekly,
		R.string.picker_rec_monthly,
		R.string.picker_rec_yearly,
	};

	final OnRRuleChangeListener mListener;
	final RadioGroup mGroup;
	RRule mRRule;
	long mBaseDate;
	boolean mUpdating;

	public RRuleControlsSimple(RRuleConfigureActivity ctx, OnRRuleChangeListener listener) {
		super(ctx);
		mListener = listener;
		final ThemePrefs theme = ThemePrefs.getInstance(ctx);

		mGroup = new RadioGroup(ctx);
		mGroup.setOrientation(RadioGroup.VERTICAL);
		final int pad = Utils.scale(ctx, 8);
		mGroup.setPadding(pad, pad, pad, pad);
		for (int i = 0; i < LABELS.length; i++) {
			final RadioButton button = new RadioButton(ctx);
			button.setId(i + 1);
			button.setText(LABELS[i]);
			button.setTextColor(theme.getColor(4));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			mGroup.addView(button);
		}
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck in setRRule reports -1, and mUpdating also hides that call.
				if (mUpdating || checkedId <= 0)
					return;
				// NONE gives a null rule. Once that happens, a later choice has no old rule, so
				// the earlier UNTIL or COUNT is not carried forward.
				mRRule = makeRule(checkedId - 1, mBaseDate, mRRule);
				mListener.onRRuleChanged(mRRule);
			}
		});
		addView(mGroup);
	}

	public void setRRule(RRule rrule, long baseDate) {
		mRRule = rrule;
		mBaseDate = baseDate;

		mUpdating = true;
		// -1, for example for a rule every 3 days, leaves no button checked.
		final int kind = kindOf(rrule, baseDate);
		if (kind < 0)
			mGroup.clearCheck();
		else
			mGroup.check(kind + 1);
		mUpdating = false;
	}

	/** True when the rule (whatever its end) is one of the choices for the base date. */
	public static boolean isSimple(RRule rrule, long baseDate) {
		return kindOf(rrule, baseDate) >= 0;
	}

	/**
	 * Time.weekDay counts from 0 for Sunday, matching the Weekday enum order used here.
	 */
	static Weekday weekdayOf(long baseDate) {
		final Time t = new Time();
		t.set(baseDate);
		return Weekday.values()[t.weekDay];
	}

	static int monthDayOf(long baseDate) {
		final Time t = new Time();
		t.set(baseDate);
		return t.monthDay;
	}

	/** The choice the rule is, or -1 when it is none of them. */
	static int kindOf(RRule rrule, long baseDate) {
		// A missing rule is the "none" choice.
		if (rrule == null)
			return NONE;

		// parts a simple rule never has
		if (rrule.getByMonth().length != 0 || rrule.getByWeekNo().length != 0 || rrule.getByYearDay().length != 0
				|| rrule.getBySetPos().length != 0 || rrule.getByHour().length != 0
				|| rrule.getByMinute().length != 0 || rrule.getBySecond().length != 0)
			return -1;

		// An interval of 0 or less counts as 1.
		final int interval = rrule.getInterval() <= 1 ? 1 : rrule.getInterval();
		final List<WeekdayNum> byDay = rrule.getByDay();
		final int[] byMonthDay = rrule.getByMonthDay();

		final Frequency freq = rrule.getFreq();
		if (freq == Frequency.DAILY)
			return interval == 1 && byDay.isEmpty() && byMonthDay.length == 0 ? DAILY : -1;

		if (freq == Frequency.WEEKLY) {
			if (byMonthDay.length != 0)
				return -1;
			// Weekly with no BYDAY, or with only the plain base weekday, is weekly at interval 1
			// and biweekly at interval 2. For example, with a Wednesday base date,
			// BYDAY=WE;INTERVAL=2 gives BIWEEKLY, while BYDAY=TH falls through.
			if (byDay.isEmpty() || (byDay.size() == 1 && byDay.get(0).num == 0 && byDay.get(0).wday == weekdayOf(baseDate)))
				return interval == 1 ? WEEKLY : (interval == 2 ? BIWEEKLY : -1);
			// List.equals compares in order, so BYDAY must be exactly MO,TU,WE,TH,FR as workdays()
			// builds it.
			return interval == 1 && byDay.equals(workdays()) ? WEEKDAYS : -1;
		}

		if (freq == Frequency.MONTHLY)
			return interval == 1 && byDay.isEmpty()
					&& (byMonthDay.length == 0 || (byMonthDay.length == 1 && byMonthDay[0] == monthDayOf(baseDate)))
					? MONTHLY : -1;

		if (freq == Frequency.YEARLY)
			return interval == 1 && byDay.isEmpty() && byMonthDay.length == 0 ? YEARLY : -1;

		return -1;
	}

	/**
	 * num 0 means every such weekday, not an n-th one.
	 */
	static List<WeekdayNum> workdays() {
		final List<WeekdayNum> days = new ArrayList<>();
		for (Weekday day : new Weekday[] { Weekday.MO, Weekday.TU, Weekday.WE, Weekday.TH, Weekday.FR })
			days.add(new WeekdayNum(0, day));
		return days;
	}

	/** The rule of a choice, with the end of the old rule. */
	static RRule makeRule(int kind, long baseDate, RRule old) {
		if (kind == NONE)
			return null;

		final RRule rrule = new RRule();
		// All presets use interval 1 except BIWEEKLY, which sets 2 below.
		rrule.setInterval(1);
		switch (kind) {
		case DAILY:
			rrule.setFreq(Frequency.DAILY);
			break;
		case WEEKDAYS:
			rrule.setFreq(Frequency.WEEKLY);
			rrule.setByDay(workdays());
			break;
		case WEEKLY:
			rrule.setFreq(Frequency.WEEKLY);
			break;
		case BIWEEKLY:
			rrule.setFreq(Frequency.WEEKLY);
			rrule.setInterval(2);
			break;
		case MONTHLY:
			rrule.setFreq(Frequency.MONTHLY);
			break;
		// Covers YEARLY and any other kind number.
		default:
			rrule.setFreq(Frequency.YEARLY);
			break;
		}

		if (old != null) {
			rrule.setWkSt(old.getWkSt());
			rrule.setUntil(old.getUntil());
			rrule.setCount(old.getCount());
		}
		return rrule;
	}
}
