/*
 * Loads tasks through each ModelTask.TaskFilter type against one fixed set of tasks and compares
 * the sorted titles. filtered() turns a filter into its string form first, then builds the loading
 * filter from that string. Each case therefore also checks that the string form keeps the type and
 * details. titles() is shared with the other model tests.
 */
package net.ixsaza.pi3.data.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.TreeSet;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class ModelTaskTest {

	/**
	 * A TreeSet sorts the titles and drops repeats, so the loader's list order does not matter;
	 * anything that is neither a task nor a note is read as a ModelInstance.
	 */
	static String titles(ArrayList<? extends BaseModel> models) {
		TreeSet<String> set = new TreeSet<String>();
		for (BaseModel m : models) {
			if (m instanceof ModelTask)
				set.add(((ModelTask) m).mTitle);
			else if (m instanceof ModelNote)
				set.add(((ModelNote) m).mTitle);
			else
				set.add(((ModelInstance) m).title.toString());
		}
		return set.toString();
	}

	private static String filtered(ModelTestStore s, int type, long details) {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		ModelTask.loadTasks(s.mCtx, list, new ModelTask.TaskFilter(new ModelTask.TaskFilter(type, details).toString()));
		return titles(list);
	}

	@Test
	public void eachFilterSelectsItsTasks() {
		ModelTestStore s = new ModelTestStore();
		long folder = s.insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Work", "folder_account_id", s.mAccount);
		long context = s.insert(PIContract.PIContexts.CONTENT_URI, "context_title", "Phone", "context_account_id", s.mAccount);
		long tag = s.insert(PIContract.PITags.CONTENT_URI, "tag_title", "Urgent");

		s.task("Inbox");
		s.task("Starred", "starred", 1, "folderId", folder);
		s.task("Next", "action", 1, "contextId", context);
		long tagged = s.task("Tagged", "folderId", folder, "endDate", s.day(5, 0));
		// The tag is linked through the task-tag table, and that link is what type 12 finds.
		s.insert(PIContract.PITasksTags.CONTENT_URI, "task_id", tagged, "tag_id", tag, "is_template", 0);
		s.task("Started", "contextId", context, "startDate", s.day(-1, 9), "startDateWithTime", 1, "endDate", s.day(5, 0));
		s.task("Overdue", "folderId", folder, "endDate", s.day(-2, 0));
		s.task("Today", "folderId", folder, "endDate", s.day(0, 15), "endDateWithTime", 1);
		s.task("Tomorrow", "folderId", folder, "endDate", s.day(1, 0));
		s.task("WithNote", "folderId", folder, "note", "call back");
		s.task("DoneToday", "folderId", folder, "completed", System.currentTimeMillis());
		s.task("DoneEarlier", "folderId", folder, "completed", s.day(-3, 10));

		assertEquals("[Inbox]", filtered(s, 0, 0));
		assertEquals("[Starred]", filtered(s, 1, 0));
		assertEquals("[Next]", filtered(s, 2, 0));
		// Type 10 with the folder returns every task filed there except the two completed ones.
		assertEquals("[Overdue, Starred, Tagged, Today, Tomorrow, WithNote]", filtered(s, 10, folder));
		assertEquals("[Next, Started]", filtered(s, 11, context));
		assertEquals("[Tagged]", filtered(s, 12, tag));
		// Type 20 returns every task except the two completed ones.
		assertEquals("[Inbox, Next, Overdue, Starred, Started, Tagged, Today, Tomorrow, WithNote]", filtered(s, 20, 0));
		assertEquals("[Started]", filtered(s, 21, 0));
		assertEquals("[Overdue]", filtered(s, 22, 0));
		assertEquals("[Today, Tomorrow]", filtered(s, 23, 0));
		// In this data type 24 returns exactly the open tasks that have no endDate.
		assertEquals("[Inbox, Next, Starred, WithNote]", filtered(s, 24, 0));
		assertEquals("[WithNote]", filtered(s, 25, 0));
		assertEquals("[DoneToday]", filtered(s, 26, 0));
		// Type 26 keeps only the task completed now, while type 27 also keeps the one completed
		// three days ago.
		assertEquals("[DoneEarlier, DoneToday]", filtered(s, 27, 0));
	}

	@Test
	public void hiddenCalendarsAndFarStartsAreLeftOut() {
		ModelTestStore s = new ModelTestStore();
		s.task("Now", "startDate", s.day(0, 0));
		s.task("Later", "startDate", s.day(20, 0));
		long hidden = s.insert(PIContract.PICalendars.CONTENT_URI, "calendar_displayName", "Hidden", "visible", 0, "item_type", 0);
		s.insert(PIContract.PITasks.CONTENT_URI, "calendar_id", hidden, "title", "Hidden");
		// The task in the calendar with visible 0 is left out, while "Later", starting in 20 days,
		// is still listed by default.
		assertEquals("[Later, Now]", filtered(s, 20, 0));

		// taskHideFuture1 = 10: tasks starting more than a week ahead are hidden
		Prefs.getInstance(s.mCtx).setInt("taskHideFuture1", 10);
		assertEquals("[Now]", filtered(s, 20, 0));
	}
}
