package net.ixsaza.pi3.shared.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;

/** The task quick entry, parsed the way TaskNLProcessor asks for it. */
@RunWith(PIRunner.class)
public class NLTaskParserTest {

	private static HashMap<String, Object> parse(String text)
	{
		return NLTaskParser.currentLanguageParser(RuntimeEnvironment.getApplication()).parseText(text);
	}

	@Test
	public void callBobFridayWithReminderAndTag()
	{
		HashMap<String, Object> r = parse("Call Bob friday 9am remind me tag work");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, (Calendar.FRIDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		assertEquals(c.getTime(), r.get("dueDate"));
		assertEquals(Boolean.TRUE, r.get("dueDateHasTime"));
		assertFalse(r.containsKey("startDate"));
		assertEquals(Boolean.TRUE, r.get("reminder"));
		assertEquals("work", r.get("tags"));
		assertEquals("Call Bob", r.get("description"));
	}

	@Test
	public void textWithNoDateGivesNoDates()
	{
		HashMap<String, Object> r = parse("Buy milk on the way home");
		assertFalse(r.containsKey("startDate"));
		assertFalse(r.containsKey("dueDate"));
		assertFalse(r.containsKey("repeatFrequency"));
	}

	@Test
	public void quotedTextIsKeptAsWritten()
	{
		// Dates in quotes are no dates; a quote alone before a date is the whole title
		HashMap<String, Object> r = parse("\"Plan next friday\" tomorrow");
		assertEquals("Plan next friday", r.get("description"));
		assertEquals(Boolean.FALSE, r.get("dueDateHasTime"));
		// a quote right after another keeps the text of both
		assertEquals("Plan next friday", parse("\"Plan\" \"next friday\"").get("description"));
	}

	@Test
	public void syntaxErrorClearsTheResults()
	{
		// Three dates fit no rule of the grammar: yyerror empties the results, labels included
		assertTrue(parse("Pack friday monday tuesday tag work").isEmpty());
	}
}
