package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.backup.BackupInfoModel;

/**
 * Days are shown and stored right: Julian days and the moments of their start agree in any time
 * zone, over summer time changes too, and weeks begin on the day chosen in the settings.
 */
@RunWith(PIRunner.class)
@SuppressWarnings("deprecation")
public class UtilsDateTest {
	@Test
	public void backupTimesShowTheirDayInEveryZone() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		for (String zone : new String[] { "America/Los_Angeles", "Europe/Berlin", "Pacific/Auckland" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			// made at 9:05 on 31 March 2024, the day summer time starts in Europe
			BackupInfoModel backup = new BackupInfoModel(new File("backup_2024.03.31.09.05.00_m.zip"), BackupInfoModel.TYPE_ALL);
			int day = UtilsDate.getJDFromYearMonthDay(2024, 2, 31);
			assertEquals(zone, day, UtilsDate.getJulianDay(backup.mDate));
			assertEquals(zone, 9 * 60 + 5, UtilsDate.computeMinutes(backup.mDate));
			String shown = backup.getDisplayDate(ctx, day);
			assertTrue(shown, shown.startsWith("Today 9:05"));
			shown = backup.getDisplayDate(ctx, day + 1);
			assertTrue(shown, shown.startsWith("Yesterday 9:05"));
			shown = backup.getDisplayDate(ctx, day + 7);
			assertTrue(shown, shown.startsWith("Mar 31, 2024 9:05"));
		}
	}

	@Test
	public void dayStartsMapBackToTheirDayAcrossTimeChanges() {
		// Sao Paulo skipped the midnight of 4 November 2018 (00:00 became 01:00)
		for (String zone : new String[] { "Europe/Berlin", "America/Sao_Paulo", "Australia/Lord_Howe" }) {
			TimeZone tz = TimeZone.getTimeZone(zone);
			TimeZone.setDefault(tz);
			for (int jd = 2458400; jd < 2458400 + 400; jd++) {
				long start = UtilsDate.julianDayToDate(jd);
				assertEquals(zone + " " + jd, jd, UtilsDate.getJulianDay(start));
				assertEquals(zone + " " + jd, jd - 1, UtilsDate.getJulianDay(start - 1));
				assertFalse(UtilsDate.hasNonZeroTime(start));
				assertEquals(start, UtilsDate.truncateDate(start + 13 * 3600 * 1000L));
			}
		}
		// a reminder at 9:30 moved to another day keeps 9:30 over the change
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 30, 9, 30);
		long moved = UtilsDate.moveToJulianDay(c.getTimeInMillis(), UtilsDate.getJulianDay(c.getTimeInMillis()) + 2);
		c.setTimeInMillis(moved);
		assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(9 * 60 + 30, UtilsDate.computeMinutes(moved));
	}

	@Test
	public void weeksBeginOnTheChosenDay() {
		Context ctx = RuntimeEnvironment.getApplication();
		int[] settings = { Prefs.CALENDAR_WEEK_START_SUNDAY, Prefs.CALENDAR_WEEK_START_MONDAY, Prefs.CALENDAR_WEEK_START_SATURDAY };
		int[] weekdays = { Time.SUNDAY, Time.MONDAY, Time.SATURDAY };
		for (int i = 0; i < settings.length; i++) {
			Prefs.getInstance(ctx).setInt(Prefs.CALENDAR_WEEK_START, settings[i]);
			int first = UtilsDate.getFirstDayOfWeek(ctx);
			assertEquals(weekdays[i], first);
			for (int jd = 2460370; jd < 2460384; jd++) {
				// as the month list does: the week row of a day, and the first day of that row
				int week = UtilsDate.getWeeksSinceFirstDay(jd, first);
				int rowStart = UtilsDate.getJulianMondayFromWeeksSinceFirstDay(week);
				int diff = UtilsDate.julianDayToWeekday(rowStart) - first;
				rowStart -= diff < 0 ? diff + 7 : diff;
				assertEquals(first, UtilsDate.julianDayToWeekday(rowStart));
				assertTrue(jd + " in week from " + rowStart, rowStart <= jd && jd < rowStart + 7);
			}
		}
		// Monday 4 March 2024
		assertEquals(Time.MONDAY, UtilsDate.julianDayToWeekday(UtilsDate.getJDFromYearMonthDay(2024, 2, 4)));
		assertEquals(10, UtilsDate.julianDayToWeekNumber(UtilsDate.getJDFromYearMonthDay(2024, 2, 4)));
	}
}
