/*
 * Inserts two tasks that differ in title and importance, then opens the task view and its sort
 * panel. It drags the title row to the top with synthetic touches and then taps that row's
 * direction button. After each step it checks the sort order pref and polls the task adapter until
 * it lists the titles in the expected order. The pref holds one field:direction pair per sort
 * field, in sort order.
 */
package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.mainview.task.TaskListAdapter;

/**
 * The sort panel reorders the sort fields by drag and drop and turns their direction; the task
 * list follows at once.
 */
@RunWith(PIRunner.class)
public class SortControlsTest {
	/**
	 * Only grouped list items are collected, so any other entry in the adapter is skipped; the
	 * result looks like [Zulu, Alpha].
	 */
	static String titles(TaskListAdapter adapter) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof GroupedListAdapter.GroupedListItem)
				list.add(((GroupedListAdapter.GroupedListItem) item).mTitle.toString());
		}
		return list.toString();
	}

	/** The row on screen that shows the label. */
	static SortControls.SortRow row(SortControls sort, String label) {
		// Only rows currently on screen are searched, and a missing label fails the test.
		for (int i = 0; i < sort.mList.getChildCount(); i++) {
			SortControls.SortRow row = (SortControls.SortRow) sort.mList.getChildAt(i);
			if (label.contentEquals(row.mLabel.getText()))
				return row;
		}
		throw new AssertionError("no row " + label);
	}

	static boolean shows(final TaskListAdapter tasks, final String order) throws Exception {
		return MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(tasks).equals(order);
			}
		});
	}

	@Test
	public void draggedAndTurnedFieldsResortTheTasks() throws Exception {
		ModelTestStore s = new ModelTestStore();
		s.task("Alpha", "importance", 0);
		s.task("Zulu", "importance", 3);
		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_TASK);
		TaskListAdapter tasks = ((MainViewTask) activity.getMainView()).mTaskAdapter;
		// by default the more important task comes before the title order
		assertTrue(shows(tasks, "[Zulu, Alpha]"));

		activity.itemSelected(2002);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		SortControls sort = MainViewScreens.find(activity.getWindow().getDecorView(), SortControls.class);
		// rows: completed, due date, importance, title (in use), then the unused fields
		View titleRow = row(sort, activity.getString(R.string.label_sort_title));
		assertEquals(3, sort.mList.getPositionForView(titleRow));
		// Touches sit 5 px inside the list's right edge and run from the middle of the title row
		// to 2 px below the top of the first row, with a halfway move between.
		float x = sort.mList.getWidth() - 5;
		float from = titleRow.getTop() + titleRow.getHeight() / 2f;
		float to = sort.mList.getChildAt(0).getTop() + 2;
		long t = SystemClock.uptimeMillis();
		sort.mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		sort.mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
		sort.mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		sort.mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, to, 0));
		// The drag puts the title's pair first, ahead of the three fields that were above it, and
		// the titles now sort Alpha before Zulu.
		assertEquals("0:1,4:1,2:1,3:0", activity.getPrefs().getString("appTaskSortOrder1"));
		assertTrue(shows(tasks, "[Alpha, Zulu]"));

		// the title turned to descending
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		row(sort, activity.getString(R.string.label_sort_title)).mDirection.performClick();
		// Only the first pair changes, its direction going from 1 to 0, and descending titles
		// bring Zulu back to the front.
		assertEquals("0:0,4:1,2:1,3:0", activity.getPrefs().getString("appTaskSortOrder1"));
		assertTrue(shows(tasks, "[Zulu, Alpha]"));
	}
}
