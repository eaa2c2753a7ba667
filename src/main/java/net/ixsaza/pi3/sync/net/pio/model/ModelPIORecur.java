package net.ixsaza.pi3.sync.net.pio.model;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

/**
 * The recurrence of an event or task as the server keeps it (key "recurrence"), and its RRULE
 * form as the rrule columns store it (without "RRULE:").
 *
 * <pre>
 * { "frequency": "DAILY" | "WEEKLY" | "MONTHLY" | "YEARLY",
 *   "interval": n, "count": n,                       (0 or missing: none)
 *   "until": date, "untilHasTime": 0 | 1,
 *   "byDay": ["MO", "2TU", "-1FR"], "byMonthDay": [..], "byMonth": [..], "bySetPos": [..],
 *   "byYearDay": [..], "byWeekNo": [..], "weekStart": "MO" }
 * </pre>
 * A weekly rule always names its days: one without them recurs on the weekday of its start (an
 * item without a date keeps the rule as it is).
 */
public class ModelPIORecur {
	public static final String JSON_FREQUENCY = "frequency";
	public static final String JSON_INTERVAL = "interval";
	public static final String JSON_COUNT = "count";
	public static final String JSON_UNTIL = "until";
	public static final String JSON_UNTIL_HAS_TIME = "untilHasTime";
	public static final String JSON_BY_DAY = "byDay";
	public static final String JSON_BY_MONTH_DAY = "byMonthDay";
	public static final String JSON_BY_MONTH = "byMonth";
	public static final String JSON_BY_SET_POS = "bySetPos";
	public static final String JSON_BY_YEAR_DAY = "byYearDay";
	public static final String JSON_BY_WEEK_NO = "byWeekNo";
	public static final String JSON_WEEK_START = "weekStart";

	RRule mRule;

	ModelPIORecur(RRule rule) {
		mRule = rule;
	}

	public ModelPIORecur(PIJSONObject json, Time start) {
		mRule = new RRule();
		try {
			if (json.has(JSON_FREQUENCY))
				mRule.setFreq(Frequency.valueOf(json.getString(JSON_FREQUENCY)));
			// an interval of 1 is the default and stays out of the rule text
			if (json.has(JSON_INTERVAL) && json.getInt(JSON_INTERVAL) > 1)
				mRule.setInterval(json.getInt(JSON_INTERVAL));
			if (json.has(JSON_COUNT))
				mRule.setCount(json.getInt(JSON_COUNT));
			if (json.has(JSON_UNTIL)) {
				boolean hasTime = json.has(JSON_UNTIL_HAS_TIME) && json.getInt(JSON_UNTIL_HAS_TIME) == 1;
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				c.setTimeInMillis(PIOUtils.stringToDate(json.getString(JSON_UNTIL)));
				if (hasTime)
					mRule.setUntil(new DateTimeValueImpl(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
									c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
				else
					mRule.setUntil(new DateValueImpl(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
			}
			if (json.has(JSON_BY_DAY)) {
				PIJSONArray days = json.getJSONArray(JSON_BY_DAY);
				List<WeekdayNum> list = new ArrayList<WeekdayNum>();
				for (int i = 0; i < days.length(); i++) {
					String day = days.getString(i).trim();
					int num = day.length() > 2 ? Integer.parseInt(day.substring(0, day.length() - 2).replace("+", "")) : 0;
					list.add(new WeekdayNum(num, Weekday.valueOf(day.substring(day.length() - 2))));
				}
				mRule.setByDay(list);
			}
			mRule.setByMonthDay(ints(json, JSON_BY_MONTH_DAY));
			mRule.setByMonth(ints(json, JSON_BY_MONTH));
			mRule.setBySetPos(ints(json, JSON_BY_SET_POS));
			mRule.setByYearDay(ints(json, JSON_BY_YEAR_DAY));
			mRule.setByWeekNo(ints(json, JSON_BY_WEEK_NO));
			if (json.has(JSON_WEEK_START))
				mRule.setWkSt(Weekday.valueOf(json.getString(JSON_WEEK_START)));
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		addStartDay(start);
	}

	/**
	 * The weekday of start for a weekly rule that names no day (none for an item without a date).
	 */
	void addStartDay(Time start) {
		if (start == null || start.toMillis(false) == 0 || mRule.getFreq() != Frequency.WEEKLY || !mRule.getByDay().isEmpty())
			return;
		List<WeekdayNum> list = new ArrayList<WeekdayNum>();
		list.add(new WeekdayNum(0, Weekday.values()[start.weekDay]));
		mRule.setByDay(list);
	}

	static int[] ints(PIJSONObject json, String name) throws Exception {
		if (!json.has(name))
			return new int[0];
		PIJSONArray array = json.getJSONArray(name);
		int[] values = new int[array.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = Integer.parseInt(array.getString(i));
		return values;
	}

	static PIJSONArray array(int[] values) {
		PIJSONArray array = new PIJSONArray();
		for (int v : values)
			array.put(v);
		return array;
	}

	public PIJSONObject toJson() {
		PIJSONObject json = new PIJSONObject();
		try {
			json.put(JSON_FREQUENCY, mRule.getFreq().name());
			json.put(JSON_INTERVAL, Math.max(1, mRule.getInterval()));
			if (mRule.getCount() != 0)
				json.put(JSON_COUNT, mRule.getCount());
			DateValue until = mRule.getUntil();
			if (until != null) {
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				c.clear();
				boolean hasTime = until instanceof DateTimeValue;
				if (hasTime) {
					DateTimeValue t = (DateTimeValue) until;
					c.set(t.year(), t.month() - 1, t.day(), t.hour(), t.minute(), t.second());
				} else
					c.set(until.year(), until.month() - 1, until.day());
				json.put(JSON_UNTIL, PIOUtils.dateToString(c.getTimeInMillis()));
				json.put(JSON_UNTIL_HAS_TIME, hasTime ? 1 : 0);
			}
			if (!mRule.getByDay().isEmpty()) {
				PIJSONArray days = new PIJSONArray();
				for (WeekdayNum day : mRule.getByDay())
					days.put(day.toIcal());
				json.put(JSON_BY_DAY, days);
			}
			if (mRule.getByMonthDay().length != 0)
				json.put(JSON_BY_MONTH_DAY, array(mRule.getByMonthDay()));
			if (mRule.getByMonth().length != 0)
				json.put(JSON_BY_MONTH, array(mRule.getByMonth()));
			if (mRule.getBySetPos().length != 0)
				json.put(JSON_BY_SET_POS, array(mRule.getBySetPos()));
			if (mRule.getByYearDay().length != 0)
				json.put(JSON_BY_YEAR_DAY, array(mRule.getByYearDay()));
			if (mRule.getByWeekNo().length != 0)
				json.put(JSON_BY_WEEK_NO, array(mRule.getByWeekNo()));
			if (mRule.getWkSt() != null && mRule.getWkSt() != Weekday.MO)
				json.put(JSON_WEEK_START, mRule.getWkSt().name());
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		return json;
	}

	/**
	 * The rule as the rrule columns store it, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
	 */
	public String toRfc2445(Context ctx) {
		return UtilsRRule.rruleToString(mRule);
	}

	/**
	 * The recurrence of a stored rule of an item starting at start; null if the rule does not
	 * parse.
	 */
	public static ModelPIORecur fromRfc2445(Context ctx, long start, String rrule) {
		RRule rule = UtilsRRule.stringToRRule(rrule);
		if (rule == null)
			return null;
		ModelPIORecur recur = new ModelPIORecur(rule);
		Time t = new Time();
		t.set(start);
		recur.addStartDay(t);
		return recur;
	}
}
