/*
 * Parses English quick-entry text with the parser for the current language and checks the keys of
 * the result map against dates built relative to now. day moves today by a number of days and sets
 * the hour and minute, zeroing seconds and milliseconds, so it can equal parsed dates exactly.
 */
package net.ixsaza.pi3.shared.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;

/** The event quick entry, parsed the way EventNLProcessor asks for it. */
@RunWith(PIRunner.class)
public class NLEventParserTest {

	private static HashMap<String, Object> parse(String text)
	{
		// The app's current language picks the parser, so these expectations assume English.
		return NLEventParser.currentLanguageParser(RuntimeEnvironment.getApplication()).parseText(text);
	}

	private static Date day(int daysFromToday, int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Cleared because Date equality compares milliseconds.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@Test
	public void lunchTomorrowAtTheCafeEveryWeek()
	{
		HashMap<String, Object> r = parse("Lunch with Ann tomorrow 12:30 at the cafe every week");
		assertEquals(day(1, 12, 30), r.get("startDate"));
		assertEquals(Boolean.TRUE, r.get("startDateHasTime"));
		// The parsed location comes back capitalized.
		assertEquals("The cafe", r.get("location"));
		assertTrue(r.get("repeatFrequency") instanceof NLParser.CalRecurrenceWeekly);
		assertEquals(1, r.get("repeatInterval"));
		assertEquals("Lunch with Ann", r.get("description"));
	}

	@Test
	public void timeRangeGivesTheEnd()
	{
		// "9-11am" is a start and a duration; postProcess derives the end on the same day
		HashMap<String, Object> r = parse("Meeting tomorrow 9-11am");
		assertEquals(day(1, 9, 0), r.get("startDate"));
		assertEquals(day(1, 11, 0), r.get("endDate"));
		assertEquals(Boolean.TRUE, r.get("endDateHasTime"));
		assertEquals("Meeting", r.get("description"));
	}

	@Test
	public void quotesInARowKeepTheTextOfBoth()
	{
		// Quoted parts are kept as text, so "next friday" becomes part of the description and not
		// a date.
		assertEquals("Plan next friday", parse("\"Plan\" \"next friday\"").get("description"));
	}
}
