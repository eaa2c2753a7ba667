/*
 * Exercises the date and time selector in each mode it accepts and checks the extras it returns.
 * The default time zone is fixed to Europe/Berlin before each test, and at builds expected
 * instants in any named zone. start aims a bare intent at the selector and runs it; done presses
 * the finish button and returns the result extras. Tests steer the screen through its controls
 * directly: dayChanged for a picked day, checkControl to choose the field being edited, the time
 * wheels, timezoneChanged and the none buttons.
 */
package net.ixsaza.pi3.controls.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * The date and time selector returns the dates its callers read, in every mode.
 */
@RunWith(PIRunner.class)
public class DateTimeSelectionActivityTest {
	@Before
	public void setUp() {
		// Fixes the default zone so that results computed in local time match the Berlin values
		// built with at, whatever zone the test machine uses.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	/**
	 * The month is 1-based here and converted to Calendar's 0-based month; clear zeroes seconds
	 * and milliseconds. For example, at("Europe/Berlin", 2024, 3, 10, 10, 0) is 10 March 2024,
	 * 10:00 in Berlin.
	 */
	static long at(String tz, int year, int month, int day, int hour, int minute) {
		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	static DateTimeSelectionActivity start(Intent intent) {
		// setClass lets callers pass intents that carry only extras.
		intent.setClass(RuntimeEnvironment.getApplication(), DateTimeSelectionActivity.class);
		return Robolectric.buildActivity(DateTimeSelectionActivity.class, intent).setup().get();
	}

	static Bundle done(DateTimeSelectionActivity activity) {
		activity.mBtnFinish.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getExtras();
	}

	@Test
	public void eventStartMovesTheEndAndAllDayGivesItsDays() {
		final long start = at("Europe/Berlin", 2024, 3, 10, 10, 0);
		final Intent intent = new Intent().putExtra("mode", 0).putExtra("date1", start)
				.putExtra("date2", start + 3600000L).putExtra("allDay", false)
				.putExtra("tz1", "Europe/Berlin").putExtra("tz2", "Europe/Berlin").putExtra("cookie", "dtstart");

		DateTimeSelectionActivity activity = start(intent);
		// the start field is checked first; a day picked in the selector moves the event
		activity.dayChanged(UtilsDate.getJulianDay(start) + 2);
		Bundle result = done(activity);
		assertEquals(at("Europe/Berlin", 2024, 3, 12, 10, 0), result.getLong("date1"));
		assertEquals(at("Europe/Berlin", 2024, 3, 12, 11, 0), result.getLong("date2"));
		assertFalse(result.getBoolean("allDay"));
		assertEquals("Europe/Berlin", result.getString("tz1"));
		assertEquals("dtstart", result.getString("cookie"));
		assertEquals(0, result.getInt("mode"));

		activity = start(intent);
		((DateControlsEvent) activity.mDateControls).mAllDayBox.setChecked(true);
		// After all-day is ticked, ID_MONTHDAY_2 makes the next day pick set the end; the start's
		// day plus 1 is 11 March.
		activity.mGroup.checkControl(DateTimeSelectionActivity.DateControls.ID_MONTHDAY_2);
		activity.dayChanged(UtilsDate.getJulianDay(start) + 1);
		result = done(activity);
		// all-day: the local midnights of the first and the last day
		assertTrue(result.getBoolean("allDay"));
		assertEquals(at("Europe/Berlin", 2024, 3, 10, 0, 0), result.getLong("date1"));
		// The end is the midnight of 11 March, the last day picked, not of the day after it.
		assertEquals(at("Europe/Berlin", 2024, 3, 11, 0, 0), result.getLong("date2"));
	}

	@Test
	public void eventTimesAreInTheirTimeZones() {
		final long start = at("America/New_York", 2024, 7, 1, 8, 0);
		// The event lasts 30 minutes (1 800 000 ms) in New York, from 8:00 to 8:30.
		final Intent intent = new Intent().putExtra("mode", 0).putExtra("date1", start)
				.putExtra("date2", start + 1800000L).putExtra("tz1", "America/New_York")
				.putExtra("tz2", "America/New_York").putExtra("cookie", "k");

		final DateTimeSelectionActivity activity = start(intent);
		// ID_TIME_1 makes the wheels edit the start.
		activity.mGroup.checkControl(DateTimeSelectionActivity.DateControls.ID_TIME_1);
		// the time wheels turned to 9:30
		activity.mSelectorTime.mPicker.onTimeChanged(null, 9, 30);
		// ID_TZ_2 selects the end's zone, so timezoneChanged applies to tz2 only.
		activity.mGroup.checkControl(DateTimeSelectionActivity.DateControls.ID_TZ_2);
		activity.timezoneChanged("America/Los_Angeles");
		final Bundle result = done(activity);

		// 9:30 in New York, the end kept the half hour; then it keeps its wall time in Los Angeles
		assertEquals(at("America/New_York", 2024, 7, 1, 9, 30), result.getLong("date1"));
		// Moving the start to 9:30 carried the end to 10:00 New York time; changing its zone kept
		// 10:00 as local time in Los Angeles, which is a later instant.
		assertEquals(at("America/Los_Angeles", 2024, 7, 1, 10, 0), result.getLong("date2"));
		assertEquals("America/New_York", result.getString("tz1"));
		assertEquals("America/Los_Angeles", result.getString("tz2"));
	}

	@Test
	public void keypadOpenedFromTheWheelsStartsAtTheTappedField() {
		// A 12-hour system clock gives the time picker an AM/PM wheel, and the pref set to false
		// keeps the picker on its wheels until a tap.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
		Prefs.getInstance(RuntimeEnvironment.getApplication()).setBoolean("appTimeManualMode", false);
		final long start = at("Europe/Berlin", 2024, 3, 10, 10, 0);
		final DateTimeSelectionActivity activity = start(new Intent().putExtra("mode", 0).putExtra("date1", start)
				.putExtra("date2", start + 3600000L).putExtra("tz1", "Europe/Berlin").putExtra("tz2", "Europe/Berlin"));
		activity.mGroup.checkControl(DateTimeSelectionActivity.DateControls.ID_TIME_1);
		final ManualTimePicker picker = activity.mSelectorTime.mPicker;

		// a tap on the AM/PM wheel's value opens the pad with its AM and PM buttons
		final View amPm = picker.mSwipePicker.getChildAt(3);
		// A down and an up at the same spot with no movement make a tap on that wheel's value.
		amPm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		amPm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(picker.mManualMode);
		assertEquals(View.VISIBLE, picker.mNumPadView.mAMButton.getVisibility());
		// The pad starts at the tapped AM/PM field, so the AM button shows while digit button 1 is
		// hidden.
		assertEquals(View.GONE, picker.mNumPadView.mNumButtons[1].getVisibility());
	}

	@Test
	public void noneClearsADate() {
		final long start = at("Europe/Berlin", 2024, 3, 10, 0, 0);
		final long due = at("Europe/Berlin", 2024, 3, 15, 17, 0);
		// Mode 1 gets a start without time and a due date with time; mNone[1] clears date1, which
		// comes back as 0 with time1 false, while date2 and time2 are untouched.
		DateTimeSelectionActivity activity = start(new Intent().putExtra("mode", 1).putExtra("date1", start)
				.putExtra("date2", due).putExtra("time1", false).putExtra("time2", true).putExtra("cookie", "7"));
		((BaseDateControls) activity.mDateControls).mNone[1].performClick();
		Bundle result = done(activity);
		assertEquals(0, result.getLong("date1"));
		assertFalse(result.getBoolean("time1"));
		assertEquals(due, result.getLong("date2"));
		assertTrue(result.getBoolean("time2"));

		// Mode 4 with allowEmpty takes the same none button for its single date.
		activity = start(new Intent().putExtra("mode", 4).putExtra("allowEmpty", true).putExtra("date1", due));
		((BaseDateControls) activity.mDateControls).mNone[1].performClick();
		assertEquals(0, done(activity).getLong("date1"));
	}

	@Test
	public void everyModeReturnsItsDates() {
		final long date1 = at("Europe/Berlin", 2024, 3, 10, 10, 0);
		final long date2 = at("Europe/Berlin", 2024, 3, 10, 12, 0);
		final long day1 = at("Europe/Berlin", 2024, 3, 10, 0, 0);
		// mode: expected date1, date2 (-1: not returned)
		final long[][] expected = {
			{ 2, date1, -1 },
			{ 3, date1, -1 },
			{ 4, date1, -1 },
			{ 5, date1, date2 },
			{ 6, date1, -1 },
			{ 7, date1, date2 },
			{ 8, day1, day1 },
		};
		// Each mode gets the same inputs, 10:00 and 12:00 on 10 March; mode 8 returns that day's
		// local midnight for both dates, the others return date1 as given, and only modes 5, 7 and
		// 8 are checked for date2.
		for (long[] e : expected) {
			final int mode = (int) e[0];
			// mode 8 shows the cookie as its title
			final String cookie = mode == 8 ? String.valueOf(R.string.label_from) : "c" + mode;
			final DateTimeSelectionActivity activity = start(new Intent().putExtra("mode", mode)
					.putExtra("date1", date1).putExtra("date2", date2).putExtra("time1", true).putExtra("cookie", cookie));
			final Bundle result = done(activity);
			assertEquals("mode " + mode, e[1], result.getLong("date1"));
			// -1 marks a date2 that is not checked.
			if (e[2] != -1)
				assertEquals("mode " + mode, e[2], result.getLong("date2"));
			assertEquals(cookie, result.getString("cookie"));
			assertEquals(mode, result.getInt("mode"));
		}
	}
}
