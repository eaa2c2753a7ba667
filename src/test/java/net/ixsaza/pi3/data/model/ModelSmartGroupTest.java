/*
 * Stores smart groups whose predicate comes from ModelSmartGroup.assemblePredicates, then loads
 * tasks through a TaskFilter naming the group. This checks the rule language against the SQL
 * selection it becomes. getCompPredicate and getOtherPredicate take a stored predicate apart
 * again. A predicate that fails to parse must select no tasks.
 */
package net.ixsaza.pi3.data.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class ModelSmartGroupTest {
	/**
	 * The apostrophe and the percent sign must reach the selection as literal text.
	 */
	private static final String RULE = "dueDate <= TODAY + 1 AND title CONTAINS[c] \"it's 100%\"";

	private static String run(ModelTestStore s, long groupId) {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		ModelTask.loadTasks(s.mCtx, list, new ModelTask.TaskFilter(100, groupId));
		return ModelTaskTest.titles(list);
	}

	@Test
	public void ruleSelectsTasksThroughTheStoredSql() {
		ModelTestStore s = new ModelTestStore();
		s.task("It's 100% done", "endDate", s.day(0, 0));
		s.task("its 1000 done", "endDate", s.day(0, 0));
		s.task("IT'S 100% tomorrow", "endDate", s.day(1, 0));
		s.task("It's 100% later", "endDate", s.day(5, 0));
		s.task("It's 100% undated");
		s.task("It's 100% closed", "endDate", s.day(0, 0), "completed", System.currentTimeMillis());

		// As the smart group editor saves it: completed tasks excluded, then the rule
		String predicate = ModelSmartGroup.assemblePredicates(0, RULE);
		long group = s.insert(PIContract.PISmartGroups.CONTENT_URI, "title", "Soon", "entity", "Task", "predicate", predicate);
		// "It's 100% done" and "IT'S 100% tomorrow" match the title in any case and are due by
		// tomorrow. The later task fails the date and the undated one has no due date to compare.
		// "its 1000 done" lacks the text, and the closed task is completed.
		assertEquals("[IT'S 100% tomorrow, It's 100% done]", run(s, group));

		// The editor splits the stored predicate back into its two parts
		Cursor c = s.mCr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] { "predicate" }, null, null, null);
		c.moveToFirst();
		assertEquals(0, ModelSmartGroup.getCompPredicate(c.getString(0)));
		assertEquals(RULE, ModelSmartGroup.getOtherPredicate(c.getString(0)));
		c.close();

		// Completed tasks included; NIL, NOT, OR and a case-sensitive BEGINSWITH
		long all = s.insert(PIContract.PISmartGroups.CONTENT_URI, "title", "Untagged",
				"predicate", ModelSmartGroup.assemblePredicates(1, "tag == NIL AND NOT (title BEGINSWITH \"its\" OR dueDate > TODAY)"));
		// "its 1000 done" begins with "its" and "IT'S 100% tomorrow" is due after today, so both
		// drop out, as does the task due in five days. The undated task stays, so a missing due
		// date does not count as after today.
		assertEquals("[It's 100% closed, It's 100% done, It's 100% undated]", run(s, all));
	}

	@Test
	public void ruleThatDoesNotParseSelectsNothing() {
		ModelTestStore s = new ModelTestStore();
		s.task("Kept");
		long group = s.insert(PIContract.PISmartGroups.CONTENT_URI, "title", "Bad",
				"predicate", "title == \"x\"); DROP TABLE tasks; --");
		assertEquals("[]", run(s, group));
		// The unparsable predicate still reports 1 from getCompPredicate.
		assertEquals(1, ModelSmartGroup.getCompPredicate("title == \"x\"); DROP TABLE tasks; --"));

		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		ModelTask.loadTasks(s.mCtx, list, new ModelTask.TaskFilter(20));
		// A later load with TaskFilter(20) still finds "Kept", so storing and running the bad
		// predicate left the tasks in place.
		assertEquals("[Kept]", ModelTaskTest.titles(list));
	}
}
