/*
 * Drives the recurrence screen and the recurrence end screen and checks the rule strings they
 * return. start gives each screen a rule, the base date from monday and the cookie ev1; done
 * presses done and checks that the cookie comes back. The checks look for parts of the rule with
 * contains, so only the order of the weekdays inside BYDAY is fixed.
 */
package net.ixsaza.pi3.controls.rrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;

/**
 * The recurrence screens return the rule, and the end of the rule, their callers store.
 */
@RunWith(PIRunner.class)
public class RRuleConfigureActivityTest {
	/** Monday 4 March 2024, 10:00. */
	static long monday() {
		// Built in the default zone; clear zeroes seconds and milliseconds before the date is set.
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 4, 10, 0);
		return c.getTimeInMillis();
	}

	static <T extends Activity> T start(Class<T> type, String rule) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
				.putExtra("rule", rule).putExtra("date", monday()).putExtra("cookie", "ev1");
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Bundle done(Activity activity) {
		ScreenClicks.clickText(activity, R.string.button_done);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Bundle result = shadowOf(activity).getResultIntent().getExtras();
		assertEquals("ev1", result.getString("cookie"));
		return result;
	}

	@Test
	public void simpleAndCustomChoicesKeepTheEnd() {
		RRuleConfigureActivity activity = start(RRuleConfigureActivity.class, "FREQ=WEEKLY;COUNT=5");
		// a weekly rule on the base weekday is a simple one
		assertEquals(RRuleConfigureActivity.TYPE_SIMPLE, activity.mSelectorType.getCheckedControl());
		// Checking RRuleControlsSimple.DAILY + 1 in the group yields FREQ=DAILY, and the COUNT=5
		// end stays.
		activity.mSimpleControls.mGroup.check(RRuleControlsSimple.DAILY + 1);
		String rule = done(activity).getString("rule");
		assertTrue(rule, rule.contains("FREQ=DAILY") && rule.contains("COUNT=5"));

		// Two weekdays, Monday and Thursday, make the rule a custom one.
		activity = start(RRuleConfigureActivity.class, "FREQ=WEEKLY;BYDAY=MO,TH;UNTIL=20240630");
		assertEquals(RRuleConfigureActivity.TYPE_CUSTOM, activity.mSelectorType.getCheckedControl());
		// Day box 5 adds FR; the result lists the days as MO,TH,FR and keeps UNTIL.
		activity.mCustomControls.mDayBoxes[5].setChecked(true);
		rule = done(activity).getString("rule");
		assertTrue(rule, rule.contains("FREQ=WEEKLY") && rule.contains("BYDAY=MO,TH,FR") && rule.contains("UNTIL=20240630"));
	}

	@Test
	public void endEditsCountAndLastDay() {
		// With no end in the rule, choosing END_COUNT gives COUNT=10.
		RRuleEndConfigureActivity activity = start(RRuleEndConfigureActivity.class, "FREQ=DAILY;INTERVAL=2");
		activity.mEndGroup.check(RRuleEndConfigureActivity.END_COUNT);
		String rule = done(activity).getString("rule");
		assertTrue(rule, rule.contains("FREQ=DAILY") && rule.contains("INTERVAL=2") && rule.contains("COUNT=10"));

		activity = start(RRuleEndConfigureActivity.class, "FREQ=DAILY;COUNT=3");
		// 1 April 2024 at local midnight, the date sent back as the last day.
		final Calendar last = Calendar.getInstance();
		last.clear();
		last.set(2024, Calendar.APRIL, 1);
		// the last day comes from the date selector
		activity.mUntilButton.performClick();
		// The until button starts the date selector; its answer in date1 becomes UNTIL=20240401
		// and the COUNT=3 end is dropped.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("date1", last.getTimeInMillis()));
		rule = done(activity).getString("rule");
		assertTrue(rule, rule.contains("UNTIL=20240401") && !rule.contains("COUNT"));
	}
}
