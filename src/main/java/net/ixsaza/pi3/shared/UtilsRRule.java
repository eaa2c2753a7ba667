package net.ixsaza.pi3.shared;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;

/**
 * Recurrence rules (RFC 2445 RRULE, through google-rfc-2445) and event durations.
 * Rules are stored, as in the calendar provider, without the "RRULE:" prefix, e.g.
 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
 */
@SuppressWarnings("deprecation")
public final class UtilsRRule
{
	/** rruleToDesc part: how often the rule repeats ("Every 2 weeks on Monday, Wednesday"). */
	public static final int DESC_RULE = 1;
	/** rruleToDesc part: when it ends ("Until Mar 5, 2024", "5 times"; "" when never). */
	public static final int DESC_ENDS = 2;

	static final String PREFIX = "RRULE:";
	static final long DAY = 24L * 60 * 60 * 1000;

	private UtilsRRule()
	{
	}

	/**
	 * An RFC 2445 duration as the calendar provider stores it ("P1D", "P3600S", "-PT1H30M",
	 * "P2W"). Fields may be changed before getMillis, e.g. days-- for all-day events.
	 */
	public static class Duration
	{
		public int sign = 1;
		public int weeks;
		public int days;
		public int hours;
		public int minutes;
		public int seconds;

		public Duration()
		{
		}

		/**
		 * Reads the duration; text that is not a duration leaves it at zero.
		 */
		public void parse(String text)
		{
			sign = 1;
			weeks = days = hours = minutes = seconds = 0;
			if (TextUtils.isEmpty(text))
				return;
			String s = text.trim().toUpperCase(Locale.US);
			int i = 0;
			int newSign = 1;
			if (s.startsWith("-"))
			{
				newSign = -1;
				i++;
			}
			else if (s.startsWith("+"))
				i++;
			if (i >= s.length() || s.charAt(i) != 'P')
			{
				Log.w("PIA3", "Duration.parse: not a duration: " + text);
				return;
			}
			i++;
			int w = 0, d = 0, h = 0, m = 0, sec = 0;
			int n = 0;
			boolean digits = false;
			for (; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c >= '0' && c <= '9')
				{
					n = n * 10 + (c - '0');
					digits = true;
					continue;
				}
				if (c == 'T')
					continue;
				if (!digits)
				{
					Log.w("PIA3", "Duration.parse: not a duration: " + text);
					return;
				}
				switch (c)
				{
					case 'W': w = n; break;
					case 'D': d = n; break;
					case 'H': h = n; break;
					case 'M': m = n; break;
					case 'S': sec = n; break;
					default:
						Log.w("PIA3", "Duration.parse: not a duration: " + text);
						return;
				}
				n = 0;
				digits = false;
			}
			sign = newSign;
			weeks = w;
			days = d;
			hours = h;
			minutes = m;
			seconds = sec;
		}

		public long getMillis()
		{
			long factor = 1000L * sign;
			return factor * ((7L * 24 * 60 * 60) * weeks + (24L * 60 * 60) * days + (60L * 60) * hours
					+ 60L * minutes + seconds);
		}
	}

	/**
	 * The rule of a stored RRULE string (with or without the "RRULE:" prefix); null for null, an
	 * empty string or a string that is not a rule.
	 */
	public static RRule stringToRRule(String rule)
	{
		if (rule == null)
			return null;
		String s = rule.trim();
		int eol = s.indexOf('\n');
		if (eol >= 0)
			s = s.substring(0, eol).trim();
		if (s.length() == 0)
			return null;
		try
		{
			return new RRule(stringToRRuleString(s));
		}
		catch (Exception e)
		{
			Log.w("PIA3", "Cannot parse recurrence rule " + rule + ": " + e);
			return null;
		}
	}

	/**
	 * The string to store for a rule (without the "RRULE:" prefix); null for null.
	 */
	public static String rruleToString(RRule rrule)
	{
		if (rrule == null)
			return null;
		return rruleStringToString(rrule.toIcal());
	}

	/**
	 * "RRULE:FREQ=DAILY" to "FREQ=DAILY" (as the calendar provider stores rules).
	 */
	public static String rruleStringToString(String rruleLine)
	{
		if (rruleLine == null)
			return null;
		String s = rruleLine.trim();
		return s.regionMatches(true, 0, PREFIX, 0, PREFIX.length()) ? s.substring(PREFIX.length()) : s;
	}

	/**
	 * "FREQ=DAILY" to "RRULE:FREQ=DAILY" (as iCalendar and Google's recurrence lists write them).
	 */
	public static String stringToRRuleString(String rule)
	{
		if (rule == null)
			return null;
		String s = rule.trim();
		return s.regionMatches(true, 0, PREFIX, 0, PREFIX.length()) ? PREFIX + s.substring(PREFIX.length()) : PREFIX + s;
	}

	/**
	 * Ends the rule on the day before the day of ms (in the default time zone), so the occurrence
	 * at ms and the later ones are no longer part of it.
	 */
	public static void limitToDate(RRule rrule, long ms)
	{
		if (rrule == null)
			return;
		Time until = new Time();
		until.set(ms);
		until.monthDay--;
		until.normalize(true);
		rrule.setUntil(new DateValueImpl(until.year, until.month + 1, until.monthDay));
		rrule.setCount(0);
	}

	/**
	 * The duration between start and end as the calendar provider stores it: whole days
	 * ("P1D") for all-day events, seconds ("P5400S") for others.
	 */
	public static String getDuration(long start, long end, boolean allDay)
	{
		long span = Math.max(0, end - start);
		if (allDay)
		{
			long days = (span + DAY - 1) / DAY;
			return "P" + Math.max(1, days) + "D";
		}
		return "P" + (span / 1000) + "S";
	}

	/**
	 * The rule and its end in words, e.g. "Every 2 weeks on Monday, Wednesday, until Mar 5, 2024".
	 */
	public static String rruleToDesc(Context ctx, RRule rrule)
	{
		return rruleToDesc(ctx, rrule, DESC_RULE | DESC_ENDS);
	}

	/**
	 * Parts of the rule in words: DESC_RULE, DESC_ENDS or both. "" for no rule.
	 */
	public static String rruleToDesc(Context ctx, RRule rrule, int which)
	{
		if (rrule == null)
			return "";
		String rule = (which & DESC_RULE) != 0 ? describeRule(ctx, rrule) : "";
		String ends = (which & DESC_ENDS) != 0 ? describeEnds(ctx, rrule) : "";
		if (rule.length() == 0)
			return ends;
		if (ends.length() == 0)
			return rule;
		return ctx.getString(R.string.shared_rrule_rule_and_end, rule,
				ends.substring(0, 1).toLowerCase(Locale.getDefault()) + ends.substring(1));
	}

	static String describeRule(Context ctx, RRule rrule)
	{
		Resources res = ctx.getResources();
		Frequency freq = rrule.getFreq();
		int interval = Math.max(1, rrule.getInterval());
		int plural;
		switch (freq == null ? Frequency.DAILY : freq)
		{
			case SECONDLY: plural = R.plurals.shared_rrule_every_seconds; break;
			case MINUTELY: plural = R.plurals.shared_rrule_every_minutes; break;
			case HOURLY: plural = R.plurals.shared_rrule_every_hours; break;
			case WEEKLY: plural = R.plurals.shared_rrule_every_weeks; break;
			case MONTHLY: plural = R.plurals.shared_rrule_every_months; break;
			case YEARLY: plural = R.plurals.shared_rrule_every_years; break;
			default: plural = R.plurals.shared_rrule_every_days; break;
		}
		String text = res.getQuantityString(plural, interval, interval);

		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());

		int[] months = rrule.getByMonth();
		if (months != null && months.length != 0)
		{
			String[] names = symbols.getMonths();
			StringBuilder sb = new StringBuilder();
			for (int m : months)
			{
				if (m < 1 || m > 12)
					continue;
				if (sb.length() != 0)
					sb.append(", ");
				sb.append(names[m - 1]);
			}
			if (sb.length() != 0)
				text = ctx.getString(R.string.shared_rrule_in, text, sb.toString());
		}

		int[] monthDays = rrule.getByMonthDay();
		if (monthDays != null && monthDays.length != 0)
		{
			StringBuilder sb = new StringBuilder();
			for (int d : monthDays)
			{
				if (sb.length() != 0)
					sb.append(", ");
				if (d == -1)
					sb.append(ctx.getString(R.string.shared_rrule_last_day));
				else if (d < 0)
					sb.append(ctx.getString(R.string.shared_rrule_day_from_end, -d));
				else
					sb.append(d);
			}
			text = ctx.getString(R.string.shared_rrule_on_day, text, sb.toString());
		}

		List<WeekdayNum> byDay = rrule.getByDay();
		if (byDay != null && !byDay.isEmpty())
		{
			int[] setPos = rrule.getBySetPos();
			String[] dayNames = symbols.getWeekdays();
			StringBuilder sb = new StringBuilder();
			int ordinal = 0;
			for (WeekdayNum wn : byDay)
			{
				if (sb.length() != 0)
					sb.append(", ");
				sb.append(dayNames[Calendar.SUNDAY + wn.wday.jsDayNum]);
				if (wn.num != 0)
					ordinal = wn.num;
			}
			if (ordinal == 0 && setPos != null && setPos.length == 1)
				ordinal = setPos[0];
			if (ordinal != 0 && (freq == Frequency.MONTHLY || freq == Frequency.YEARLY))
				text = ctx.getString(R.string.shared_rrule_on_the, text, ordinalName(ctx, ordinal), sb.toString());
			else
				text = ctx.getString(R.string.shared_rrule_on, text, sb.toString());
		}
		return text;
	}

	static String ordinalName(Context ctx, int n)
	{
		switch (n)
		{
			case 1: return ctx.getString(R.string.shared_rrule_first);
			case 2: return ctx.getString(R.string.shared_rrule_second);
			case 3: return ctx.getString(R.string.shared_rrule_third);
			case 4: return ctx.getString(R.string.shared_rrule_fourth);
			case 5: return ctx.getString(R.string.shared_rrule_fifth);
			case -1: return ctx.getString(R.string.shared_rrule_last);
			default: return String.valueOf(n) + ".";
		}
	}

	static String describeEnds(Context ctx, RRule rrule)
	{
		if (rrule.getCount() > 0)
			return ctx.getResources().getQuantityString(R.plurals.shared_rrule_count, rrule.getCount(), rrule.getCount());
		DateValue until = rrule.getUntil();
		if (until == null)
			return "";
		Calendar cal;
		if (until instanceof DateTimeValue)
		{
			// a date-time UNTIL is in UTC: show the local day of that moment
			DateTimeValue dt = (DateTimeValue)until;
			Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			utc.clear();
			utc.set(dt.year(), dt.month() - 1, dt.day(), dt.hour(), dt.minute(), dt.second());
			cal = Calendar.getInstance();
			cal.setTimeInMillis(utc.getTimeInMillis());
		}
		else
		{
			cal = Calendar.getInstance();
			cal.clear();
			cal.set(until.year(), until.month() - 1, until.day());
		}
		return ctx.getString(R.string.shared_rrule_until, UtilsDate.dateToMediumString(ctx, cal.getTimeInMillis()));
	}
}
