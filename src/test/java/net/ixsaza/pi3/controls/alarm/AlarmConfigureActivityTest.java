/*
 * Drives the alarm configuration screen through Robolectric in two modes and checks the list it
 * hands back. Each case builds the screen with start, edits it by clicking the preset list and the
 * alarm list, and ends with done, which presses the done button and unwraps the returned list. In
 * mode 1, alarms come back as minute offsets, or as a relative value in seconds when the template
 * flag is set. In mode 2, alarms come back as absolute dates picked in the date selector, whose
 * request the test answers by hand.
 */
package net.ixsaza.pi3.controls.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;

/**
 * The alarm screen returns the alarms of an event, a template and a task as their editors save them.
 */
@RunWith(PIRunner.class)
public class AlarmConfigureActivityTest {

	/**
	 * Passes the mode, template flag, base date and alarm list as extras, plus the cookie "alarms"
	 * that done expects to find again in the result; setup runs the activity through create, start
	 * and resume.
	 */
	static AlarmConfigureActivity start(int mode, boolean template, long date, ArrayList<ContentValues> list) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmConfigureActivity.class)
				.putExtra("mode", mode).putExtra("templateEdit", template).putExtra("date", date)
				.putParcelableArrayListExtra("list", list).putExtra("cookie", "alarms");
		return Robolectric.buildActivity(AlarmConfigureActivity.class, intent).setup().get();
	}

	/**
	 * Fails unless the screen finished with RESULT_OK and echoed the cookie, then returns the list
	 * extra it set.
	 */
	static ArrayList<ContentValues> done(Activity activity) {
		ScreenClicks.clickText(activity, R.string.button_done);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("alarms", result.getStringExtra("cookie"));
		return result.getParcelableArrayListExtra("list");
	}

	/**
	 * Maps a minute value to its row in PRESETS, since performItemClick takes a position; a value
	 * missing from the table throws AssertionError, so the test fails instead of clicking a wrong
	 * row.
	 */
	static int presetIndex(int minutes) {
		for (int i = 0; i < AlarmConfigureActivity.PRESETS.length; i++)
			if (AlarmConfigureActivity.PRESETS[i] == minutes)
				return i;
		throw new AssertionError();
	}

	@Test
	public void eventAndTemplateAlarmsAreOffsets() {
		final ArrayList<ContentValues> list = new ArrayList<>();
		final ContentValues existing = new ContentValues();
		existing.put("_id", 5L);
		existing.put("minutes", 10);
		existing.put("method", 1);
		list.add(existing);

		// Mode 1 without the template flag; the existing alarm must come back first with its _id 5
		// and the new minutes.
		AlarmConfigureActivity activity = start(1, false, 0, list);
		// the first alarm is selected: 30 minutes for it, then a new one
		activity.mPresets.performItemClick(null, presetIndex(30), 0);
		// Position 1 lies past the single existing alarm, so this click adds a second alarm, which
		// the result fills with DEFAULT_MINUTES and method 1.
		activity.mList.performItemClick(null, 1, 0);
		ArrayList<ContentValues> result = done(activity);
		assertEquals(2, result.size());
		assertEquals(5L, (long) result.get(0).getAsLong("_id"));
		assertEquals(30, (int) result.get(0).getAsInteger("minutes"));
		assertEquals(AlarmConfigureActivity.DEFAULT_MINUTES, (int) result.get(1).getAsInteger("minutes"));
		assertEquals(1, (int) result.get(1).getAsInteger("method"));
		// formatEventAlarms renders one line per alarm, so two alarms give two lines after
		// splitting on newlines.
		assertEquals(2, AlarmConfigureActivity.formatEventAlarms(activity, result, false).toString().split("\n").length);

		// templates keep the offset in seconds
		final ArrayList<ContentValues> templateList = new ArrayList<>();
		final ContentValues relative = new ContentValues();
		relative.put("relative", 900);
		templateList.add(relative);
		// The same mode with the template flag set reads relative 900 seconds, that is 15 minutes;
		// choosing the 60 minute preset must store 60 × 60 = 3600 seconds under relative and no
		// minutes key.
		activity = start(1, true, 0, templateList);
		activity.mPresets.performItemClick(null, presetIndex(60), 0);
		result = done(activity);
		assertEquals(3600, (int) result.get(0).getAsInteger("relative"));
		assertFalse(result.get(0).containsKey("minutes"));
	}

	@Test
	public void taskAlarmsAreMoments() {
		// The due date lies five days (5 × 86 400 000 ms) ahead and the alarm one hour (3 600 000
		// ms) before it.
		final long due = System.currentTimeMillis() + 5 * 86400000L;
		final long alarm = due - 3600000L;
		final AlarmConfigureActivity activity = start(2, false, due, new ArrayList<ContentValues>());

		// the add row asks the date selector for a moment, starting at the task's date
		activity.mList.performItemClick(null, 0, 0);
		// The add row does not add an alarm by itself; it starts the date selector for a result,
		// in mode 3 with date1 set to the due date.
		final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(3, request.getIntExtra("mode", -1));
		assertEquals(due, request.getLongExtra("date1", 0));
		// The answer carries the request's own cookie back and the picked moment in date1, the
		// keys the selector's callers read.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("date1", alarm).putExtra("cookie", request.getStringExtra("cookie")));

		final ArrayList<ContentValues> result = done(activity);
		assertEquals(1, result.size());
		assertEquals(alarm, (long) result.get(0).getAsLong("date"));
		// formatTaskAlarms takes the due date as well and must produce some text for the one
		// alarm.
		assertTrue(AlarmConfigureActivity.formatTaskAlarms(activity, due, result).length() > 0);

		// an alarm with only an offset opens the selector at the task's date too
		final ArrayList<ContentValues> relativeList = new ArrayList<>();
		final ContentValues relative = new ContentValues();
		relative.put("relative", 900);
		relativeList.add(relative);
		final AlarmConfigureActivity relativeActivity = start(2, false, due, relativeList);
		// With one alarm in the list, position 0 is that alarm rather than the add row; the
		// selector opens at the due date, not 900 seconds before it.
		relativeActivity.mList.performItemClick(null, 0, 0);
		assertEquals(due, shadowOf(relativeActivity).getNextStartedActivityForResult().intent.getLongExtra("date1", 0));
	}
}
