/*
 * Stores tasks, events and notes with ModelTestStore and runs each kind's search for "budget".
 * Matches ignore case and cover the note or description as well as the title. "Call" is found
 * through its note and "Lunch" through its description, while "Gym" and "Shopping" hold no such
 * text.
 */
package net.ixsaza.pi3.data.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import net.ixsaza.pi3.PIRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class ModelSearchTest {

	@Test
	public void searchFindsTasksEventsAndNotesByTheirText() {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		s.task("Budget review");
		s.task("Call", "note", "ask about the BUDGET");
		s.task("Sale 50% off");
		s.task("Sale 500 off");
		s.event(cal, "Budget meeting", s.day(1, 9), null, null);
		s.event(cal, "Lunch", s.day(1, 12), null, "bring the budget");
		s.event(cal, "Gym", s.day(1, 18), "FREQ=DAILY", null);
		s.note("Budget 2025");
		s.note("Shopping", "note", "milk");

		ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
		ModelTask.searchTasks(s.mCtx, tasks, "budget", null);
		assertEquals("[Budget review, Call]", ModelTaskTest.titles(tasks));

		ArrayList<BaseModel> events = new ArrayList<BaseModel>();
		ModelInstance.searchEvents(s.mCtx, events, "budget", null);
		assertEquals("[Budget meeting, Lunch]", ModelTaskTest.titles(events));

		ArrayList<BaseModel> notes = new ArrayList<BaseModel>();
		ModelNote.searchNotes(s.mCtx, notes, "budget", null);
		assertEquals("[Budget 2025]", ModelTaskTest.titles(notes));

		// LIKE wildcards in the text are matched literally
		tasks.clear();
		// If % acted as a wildcard, "Sale 500 off" would match "50%" too; only the literal text is
		// found.
		ModelTask.searchTasks(s.mCtx, tasks, "50%", null);
		assertEquals("[Sale 50% off]", ModelTaskTest.titles(tasks));
	}
}
