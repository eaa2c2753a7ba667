package net.ixsaza.pi3.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * Date helpers. A Julian day (JD) is numbered as android.text.format.Time numbers it: day 2440588
 * is 1 January 1970, and a moment belongs to the day of its local date in the default time zone.
 * Weekdays are numbered as Time.weekDay: 0 Sunday to 6 Saturday.
 */
@SuppressWarnings("deprecation")
public final class UtilsDate
{
	static final long DAY = 24L * 60 * 60 * 1000;

	/** Weekday names, index 0 = Sunday: one letter, abbreviated and full, in the current language. */
	public static String[] WEEKDAY_1;
	public static String[] WEEKDAY_3;
	public static String[] WEEKDAY_FULL;

	static
	{
		initWeekdayNames();
	}

	private UtilsDate()
	{
	}

	/**
	 * Fills the weekday name arrays for the current default language (again after it changes).
	 */
	static void initWeekdayNames()
	{
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
		String[] shortNames = symbols.getShortWeekdays();
		String[] longNames = symbols.getWeekdays();
		String[] w1 = new String[7];
		String[] w3 = new String[7];
		String[] wf = new String[7];
		for (int i = 0; i < 7; i++)
		{
			// Calendar numbers Sunday 1 to Saturday 7
			wf[i] = longNames[Calendar.SUNDAY + i];
			w3[i] = shortNames[Calendar.SUNDAY + i];
			w1[i] = w3[i].length() == 0 ? "" : w3[i].substring(0, 1).toUpperCase(Locale.getDefault());
		}
		WEEKDAY_1 = w1;
		WEEKDAY_3 = w3;
		WEEKDAY_FULL = wf;
	}

	//////////////////////////////////////////////////////////////////////////
	// Julian days

	/**
	 * The Julian day of the moment ms in the default time zone.
	 */
	public static int getJulianDay(long ms)
	{
		return getJulianDay(ms, TimeZone.getDefault());
	}

	static int getJulianDay(long ms, TimeZone tz)
	{
		long local = ms + tz.getOffset(ms);
		return (int)(Math.floorDiv(local, DAY) + Time.EPOCH_JULIAN_DAY);
	}

	public static int getTodayJulianDay()
	{
		return getJulianDay(System.currentTimeMillis());
	}

	/**
	 * Today 00:00 in the default time zone.
	 */
	public static long getToday()
	{
		return truncateDate(System.currentTimeMillis());
	}

	/**
	 * The start (00:00, or the first moment of the day where a time change skips midnight) of
	 * Julian day jd in the default time zone.
	 */
	public static long julianDayToDate(long jd)
	{
		return julianDayToDate(jd, TimeZone.getDefault());
	}

	/**
	 * The start of Julian day jd in the zone tzId (e.g. "GMT" for the UTC midnights of all-day
	 * events).
	 */
	public static long julianDayToDate(long jd, String tzId)
	{
		return julianDayToDate(jd, TimeZone.getTimeZone(tzId));
	}

	static long julianDayToDate(long jd, TimeZone tz)
	{
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.setTimeInMillis((jd - Time.EPOCH_JULIAN_DAY) * DAY);
		Calendar cal = new GregorianCalendar(tz);
		cal.clear();
		cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Sets time to the start of Julian day jd (in time's own zone).
	 */
	public static void jdToTime(int jd, Time time)
	{
		time.setJulianDay(jd);
	}

	/**
	 * Weekday of a Julian day: 0 Sunday to 6 Saturday.
	 */
	public static int julianDayToWeekday(int jd)
	{
		return (int)Math.floorMod(jd + 1L, 7L);
	}

	/**
	 * ISO 8601 week number (weeks start on Monday; week 1 holds the year's first Thursday).
	 */
	public static int julianDayToWeekNumber(int jd)
	{
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(4);
		cal.setTimeInMillis((jd - Time.EPOCH_JULIAN_DAY) * DAY);
		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Julian day of a date; month0 counts from 0 (January).
	 */
	public static int getJDFromYearMonthDay(int year, int month0, int day)
	{
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month0, day);
		return (int)(Math.floorDiv(cal.getTimeInMillis(), DAY) + Time.EPOCH_JULIAN_DAY);
	}

	/**
	 * Day of the month (1..31) of ms.
	 */
	public static int getMonthDay(long ms)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The first day of the week chosen in the settings, as a weekday (0 Sunday, 1 Monday,
	 * 6 Saturday).
	 */
	public static int getFirstDayOfWeek(Context ctx)
	{
		switch (Prefs.getInstance(ctx).getInt(Prefs.CALENDAR_WEEK_START))
		{
			case Prefs.CALENDAR_WEEK_START_MONDAY:
				return Time.MONDAY;
			case Prefs.CALENDAR_WEEK_START_SATURDAY:
				return Time.SATURDAY;
			default:
				return Time.SUNDAY;
		}
	}

	/**
	 * Number of weeks from the week (starting on firstDayOfWeek) that holds 1 January 1970 to the
	 * week that holds jd.
	 */
	public static int getWeeksSinceFirstDay(int jd, int firstDayOfWeek)
	{
		int diff = Time.THURSDAY - firstDayOfWeek;
		if (diff < 0)
			diff += 7;
		int refDay = Time.EPOCH_JULIAN_DAY - diff;
		return (jd - refDay) / 7;
	}

	/**
	 * The Monday of a week counted as getWeeksSinceFirstDay counts weeks starting on Monday.
	 */
	public static int getJulianMondayFromWeeksSinceFirstDay(int week)
	{
		return Time.EPOCH_JULIAN_DAY - 3 + week * 7;
	}

	/**
	 * Number of months from January 1970 to the month of ms.
	 */
	public static int getMonthsSinceFirstDay(long ms)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return (cal.get(Calendar.YEAR) - 1970) * 12 + cal.get(Calendar.MONTH);
	}

	/**
	 * ms moved by n days, keeping the time of day (across time changes too).
	 */
	public static long addDays(long ms, int n)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.add(Calendar.DAY_OF_MONTH, n);
		return cal.getTimeInMillis();
	}

	/**
	 * ms moved to Julian day jd, keeping its time of day.
	 */
	public static long moveToJulianDay(long ms, int jd)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		day.setTimeInMillis((jd - Time.EPOCH_JULIAN_DAY) * DAY);
		cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return cal.getTimeInMillis();
	}

	/**
	 * The start of the day of ms.
	 */
	public static long truncateDate(long ms)
	{
		return julianDayToDate(getJulianDay(ms));
	}

	public static boolean hasNonZeroTime(long ms)
	{
		return ms != truncateDate(ms);
	}

	/**
	 * Minutes since midnight of the local time of ms.
	 */
	public static int computeMinutes(long ms)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	/**
	 * Whether weekday (0 Sunday .. 6 Saturday) is a working day in the settings.
	 */
	public static boolean isWorking(Context ctx, int weekday)
	{
		String key;
		switch (weekday)
		{
			case 0: key = Prefs.WORK_SUNDAY; break;
			case 1: key = Prefs.WORK_MONDAY; break;
			case 2: key = Prefs.WORK_TUESDAY; break;
			case 3: key = Prefs.WORK_WEDNESDAY; break;
			case 4: key = Prefs.WORK_THURSDAY; break;
			case 5: key = Prefs.WORK_FRIDAY; break;
			default: key = Prefs.WORK_SATURDAY; break;
		}
		return Prefs.getInstance(ctx).getBoolean(key);
	}

	/**
	 * The time an intent asks to show: its "beginTime" extra, or the millis of a .../time/<ms>
	 * data URI; -1 when it names none.
	 */
	public static long timeFromIntentInMillis(Intent intent)
	{
		long millis = intent.getLongExtra("beginTime", -1);
		Uri data = intent.getData();
		if (millis <= 0 && data != null && data.isHierarchical())
		{
			List<String> path = data.getPathSegments();
			if (path.size() == 2 && path.get(0).equals("time"))
			{
				try
				{
					millis = Long.parseLong(data.getLastPathSegment());
				}
				catch (NumberFormatException e)
				{
					millis = -1;
				}
			}
		}
		return millis <= 0 ? -1 : millis;
	}

	//////////////////////////////////////////////////////////////////////////
	// Formatting

	/** The date in the user's short format, e.g. 3/5/2024. */
	public static String dateToShortString(Context ctx, long ms)
	{
		return DateFormat.getDateFormat(ctx).format(ms);
	}

	/** The date in the user's medium format, e.g. Mar 5, 2024. */
	public static String dateToMediumString(Context ctx, long ms)
	{
		return DateFormat.getMediumDateFormat(ctx).format(ms);
	}

	/** Weekday, day and month, with the year only when it is not this year: Tue, Mar 5. */
	public static String dateToWeekDateMonth(Context ctx, long ms)
	{
		return DateUtils.formatDateTime(ctx, ms,
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	/** The time of day in the user's 12/24 hour format. */
	public static String dateToHoursMinutesStr(Context ctx, long ms)
	{
		return DateFormat.getTimeFormat(ctx).format(ms);
	}

	/**
	 * The days from the day of start to the day of end (both included), e.g. Mar 5 – 11, 2024.
	 */
	public static String formatDateRange(Context ctx, long start, long end)
	{
		// DateUtils takes an end at midnight as the end of the day before, so the end is moved into
		// its day.
		long endInDay = julianDayToDate(getJulianDay(end)) + DAY / 2;
		return DateUtils.formatDateRange(ctx, start, Math.max(start, endInDay),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
	}

	/**
	 * Weekday and date, with the time when withTime: Tue, Mar 5, 2024, 3:30 PM; "" for no date (0).
	 */
	public static String formatDayTime(Context ctx, long ms, boolean withTime)
	{
		if (ms == 0)
			return "";
		int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_ABBREV_ALL;
		if (withTime)
			flags |= DateUtils.FORMAT_SHOW_TIME;
		return DateUtils.formatDateTime(ctx, ms, flags);
	}

	/**
	 * Like formatDayTime, with the time only when ms is not at the start of its day; "" for no
	 * date (null or 0).
	 */
	public static String formatDayTimeOptional(Context ctx, Long ms)
	{
		if (ms == null)
			return "";
		return formatDayTime(ctx, ms, hasNonZeroTime(ms));
	}

	/**
	 * "Today", "Tomorrow" or "Yesterday", else the abbreviated weekday of ms.
	 */
	public static String formatDayName(Context ctx, long ms)
	{
		return formatDayName(ctx, getJulianDay(ms), getTodayJulianDay(), WEEKDAY_3);
	}

	/**
	 * "Today", "Tomorrow" or "Yesterday" for jd seen from todayJd, else names[weekday of jd].
	 */
	public static String formatDayName(Context ctx, int jd, int todayJd, String[] names)
	{
		String s = getDayName(ctx, jd, todayJd);
		return s.length() != 0 ? s : names[julianDayToWeekday(jd)];
	}

	/**
	 * "Today", "Tomorrow" or "Yesterday" for jd seen from todayJd, "" for other days.
	 */
	public static String getDayName(Context ctx, int jd, int todayJd)
	{
		if (jd == todayJd)
			return ctx.getString(R.string.shared_today);
		if (jd == todayJd + 1)
			return ctx.getString(R.string.shared_tomorrow);
		if (jd == todayJd - 1)
			return ctx.getString(R.string.shared_yesterday);
		return "";
	}

	/**
	 * count with the singular or plural label: "1 day", "3 days".
	 */
	public static String formatInterval(Context ctx, long count, int singularId, int pluralId)
	{
		return count + " " + ctx.getString(Math.abs(count) == 1 ? singularId : pluralId);
	}

	/**
	 * A length of time in words: "2 days 3 hours", "45 minutes". Without exact only the two
	 * largest units are given; with exact every unit down to minutes. Negative lengths are
	 * taken as their size.
	 */
	public static String formatInterval(Context ctx, long millis, boolean exact)
	{
		long minutes = Math.abs(millis) / 60000L;
		long days = minutes / (24 * 60);
		long hours = (minutes / 60) % 24;
		long mins = minutes % 60;
		long[] values = { days, hours, mins };
		int[][] labels = {
			{ R.string.shared_day, R.string.shared_days },
			{ R.string.shared_hour, R.string.shared_hours },
			{ R.string.shared_minute, R.string.shared_minutes } };
		StringBuilder sb = new StringBuilder();
		int parts = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (parts > 0 && !exact)
			{
				// only the unit right below the largest one is added
				if (values[i] != 0)
				{
					sb.append(' ').append(formatInterval(ctx, values[i], labels[i][0], labels[i][1]));
				}
				break;
			}
			if (values[i] == 0)
				continue;
			if (sb.length() != 0)
				sb.append(' ');
			sb.append(formatInterval(ctx, values[i], labels[i][0], labels[i][1]));
			parts++;
		}
		if (sb.length() == 0)
			sb.append(formatInterval(ctx, 0, R.string.shared_minute, R.string.shared_minutes));
		return sb.toString();
	}

	/** "1 day", "5 days" */
	public static String formatIntervalDays(Context ctx, int days)
	{
		return formatInterval(ctx, days, R.string.shared_day, R.string.shared_days);
	}

	/** The number of days between jd and todayJd: "3 days". */
	public static String formatIntervalDays(Context ctx, int jd, int todayJd)
	{
		return formatIntervalDays(ctx, Math.abs(jd - todayJd));
	}

	/** "1 hour", "5 hours" */
	public static String formatIntervalHours(Context ctx, int hours)
	{
		return formatInterval(ctx, hours, R.string.shared_hour, R.string.shared_hours);
	}

	/** "1 minute", "5 minutes" */
	public static String formatIntervalMinutes(Context ctx, int minutes)
	{
		return formatInterval(ctx, minutes, R.string.shared_minute, R.string.shared_minutes);
	}

	/**
	 * Appends a time of day given in minutes after midnight. shortForm leaves out ":00" and, in
	 * 12 hour mode, writes "a"/"p" for AM/PM: 9a, 9:30p, 14, 14:30; else 9:00am, 9:30pm, 14:00.
	 */
	public static void minutesToTimeString(boolean is24, SpannableStringBuilder sb, int minutes, boolean shortForm)
	{
		int h = (minutes / 60) % 24;
		int m = minutes % 60;
		int hour = is24 ? h : (h % 12 == 0 ? 12 : h % 12);
		sb.append(String.valueOf(hour));
		if (!shortForm || m != 0)
		{
			sb.append(':');
			if (m < 10)
				sb.append('0');
			sb.append(String.valueOf(m));
		}
		if (!is24)
			sb.append(shortForm ? (h < 12 ? "a" : "p") : (h < 12 ? "am" : "pm"));
	}

	/**
	 * Appends a time of day given in minutes after midnight in the long form: 9:05 AM or 09:05.
	 */
	public static void minutesToLongTimeString(boolean is24, SpannableStringBuilder sb, int minutes)
	{
		int h = (minutes / 60) % 24;
		int m = minutes % 60;
		if (is24)
		{
			sb.append(String.format(Locale.US, "%02d:%02d", h, m));
		}
		else
		{
			DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
			String[] ampm = symbols.getAmPmStrings();
			sb.append(String.format(Locale.US, "%d:%02d ", h % 12 == 0 ? 12 : h % 12, m));
			sb.append(ampm[h < 12 ? 0 : 1]);
		}
	}
}
