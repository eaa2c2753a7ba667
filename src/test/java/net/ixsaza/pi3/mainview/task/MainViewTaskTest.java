/*
 * Puts a folder under the default task account, two active tasks and a completed one into a store,
 * then opens the task tab and checks the listed titles and the folder's badge. It then picks the
 * folder through the pane's container and checks the list and the stored filter string. Finally it
 * switches the filter and the grouping and checks the headers and their order. titles() turns the
 * adapter into one string, with headers marked by '#'.
 */
package net.ixsaza.pi3.mainview.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.listitems.HeaderListItem;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The task tab lists the tasks of the filter chosen in its filter pane, with count badges, and
 * groups them.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewTaskTest {
	static String titles(TaskListAdapter adapter) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof GroupedListAdapter.GroupedListGroup)
				list.add("#" + ((GroupedListAdapter.GroupedListGroup)item).mTitle);
			else if (item instanceof GroupedListAdapter.GroupedListItem)
				list.add(((GroupedListAdapter.GroupedListItem)item).mTitle.toString());
		}
		return list.toString();
	}

	/** The sync account whose task calendar is the default one. */
	static long localAccount(ModelTestStore s) {
		// Takes the first account whose taskCalendarId is the store's task calendar. If no row
		// matches, getLong throws, because the result of moveToFirst is not checked.
		Cursor c = s.mCr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id" }, "taskCalendarId=?",
				new String[] { String.valueOf(s.mTaskCalendar) }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void filterPaneCountsAndGroups() throws Exception {
		final ModelTestStore s = new ModelTestStore();
		final long folder = s.insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Home",
				"folder_account_id", localAccount(s), "createdDate", s.day(0, 0));
		// Buy milk is due today in the folder, the call task was due two days ago, and Done is
		// completed, so only the first two are active.
		s.task("Buy milk", "endDate", s.day(0, 0), "folderId", folder);
		s.task("Call Bob", "endDate", s.day(-2, 0));
		s.task("Done", "completed", s.day(-1, 0));

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_TASK);
		final MainViewTask view = (MainViewTask)activity.getMainView();
		final TaskListAdapter tasks = view.mTaskAdapter;
		final TaskFilterListAdapter filters = view.mFilterAdapter;
		// all active tasks, and the folder's count
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The task that was due earlier comes first. The badge map gains the folder's id
				// once its count is loaded.
				return titles(tasks).equals("[Call Bob, Buy milk]") && filters.mFolderBadges.containsKey(folder);
			}
		}));

		// the folder chosen in the pane
		view.getCurrentSwipeView().mContainer.onFilterSelected(new ModelTask.TaskFilter(10, folder));
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(tasks).equals("[Buy milk]");
			}
		}));
		// The chosen filter is stored as its number, a colon and the folder id, so folder 5 gives
		// 10:5.
		assertEquals("10:" + folder, activity.getPrefs().getString("appTaskCurrentFilter"));

		// all active tasks grouped by progress, one that only starts later among them
		s.task("Plan trip", "startDate", s.day(2, 0));
		view.setActiveFilter(new ModelTask.TaskFilter(20));
		activity.getPrefs().setInt("appTaskGroup", 1);
		view.updateGroupMode();
		final String overdue = activity.getString(net.ixsaza.pi3.R.string.label_task_progress_overdue);
		final String today = activity.getString(net.ixsaza.pi3.R.string.label_task_progress_due_today);
		final String week = activity.getString(net.ixsaza.pi3.R.string.label_task_progress_due_week);
		assertTrue(titles(tasks), MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(tasks).equals("[#" + overdue + ", Call Bob, #" + today + ", Buy milk, #" + week + ", Plan trip]");
			}
		}));
		// getView with a null convertView builds new rows, so these checks do not depend on which
		// rows are on screen.
		ListView list = view.getCurrentSwipeView().mContainer.mTasks.mListView;
		assertTrue(tasks.getView(0, null, list) instanceof HeaderListItem);
		assertTrue(tasks.getView(1, null, list) instanceof TaskListItem);
	}
}
