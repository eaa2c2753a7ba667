package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.ical.values.RRule;

import java.util.Calendar;

import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.sync.net.extask.ExchangeRecurUtils;

/**
 * A recurrence rule survives the way to the task server and back, and reads as text.
 */
@RunWith(PIRunner.class)
public class UtilsRRuleTest {
	static long monday() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 4, 10, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void ruleRoundTripsAndReadsAsText() {
		Context ctx = RuntimeEnvironment.getApplication();
		Recurrence server = ExchangeRecurUtils.fromRfc2445("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=6", monday(), false);
		String stored = ExchangeRecurUtils.toRfc2445(server);

		RRule rule = UtilsRRule.stringToRRule(stored);
		assertEquals("FREQ=WEEKLY;WKST=SU;COUNT=6;INTERVAL=2;BYDAY=MO,WE", UtilsRRule.rruleToString(rule));
		assertEquals("Every 2 weeks on Monday, Wednesday", UtilsRRule.rruleToDesc(ctx, rule, UtilsRRule.DESC_RULE));
		assertEquals("6 times", UtilsRRule.rruleToDesc(ctx, rule, UtilsRRule.DESC_ENDS));
		assertEquals("Every month on the last Friday",
				UtilsRRule.rruleToDesc(ctx, UtilsRRule.stringToRRule("RRULE:FREQ=MONTHLY;BYDAY=-1FR")));

		// "this and future" ends the series the day before the occurrence
		UtilsRRule.limitToDate(rule, monday());
		assertEquals("FREQ=WEEKLY;WKST=SU;UNTIL=20240303;INTERVAL=2;BYDAY=MO,WE", UtilsRRule.rruleToString(rule));
		assertNull(UtilsRRule.stringToRRule("FREQ=SOMETIMES"));
	}

	@Test
	public void durationsRoundTrip() {
		UtilsRRule.Duration d = new UtilsRRule.Duration();
		d.parse(UtilsRRule.getDuration(1000L, 1000L + 90 * 60000L, false));
		assertEquals(90 * 60000L, d.getMillis());
		// an all-day event of one day is stored as P1D; readers take one day off for the end
		d.parse(UtilsRRule.getDuration(0, 86400000L, true));
		assertEquals("P1D", UtilsRRule.getDuration(0, 86400000L, true));
		d.days--;
		assertEquals(0, d.getMillis());
		d.parse("-P1W2DT3H4M5S");
		assertEquals(-((9 * 24 + 3) * 3600 + 4 * 60 + 5) * 1000L, d.getMillis());
	}
}
