/*
 * Loads tasks with no filter and sorts them with ModelComparators.compareTasks, using the order
 * parsed from the appTaskSortOrder1 preference. It then compares the resulting titles. sorted()
 * reads the preference anew on each call, so changing it between calls changes the order.
 */
package net.ixsaza.pi3.mainview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class ModelComparatorsTest {

	private static String sorted(ModelTestStore s) {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		ModelTask.loadTasks(s.mCtx, list, null);
		final ArrayList<TaskSortOrderInfo> order = TaskSortOrderInfo.stringToArray(
				Prefs.getInstance(s.mCtx).getString("appTaskSortOrder1"));
		final int today = s.mToday;
		Collections.sort(list, new Comparator<BaseModel>() {
			public int compare(BaseModel a, BaseModel b) {
				return ModelComparators.compareTasks((ModelTask) a, (ModelTask) b, order, today, false);
			}
		});
		StringBuilder sb = new StringBuilder();
		for (BaseModel m : list)
			sb.append(((ModelTask) m).mTitle).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void tasksSortAsAppTaskSortOrder1Says() {
		ModelTestStore s = new ModelTestStore();
		// With the default order the result is D C E A B. D has no due date. C, E and A are due
		// tomorrow and fall in importance order 4, 3, 1. B is due in two days.
		s.task("A", "importance", 1, "endDate", s.day(1, 0));
		s.task("B", "importance", 4, "endDate", s.day(2, 0));
		s.task("C", "importance", 4, "endDate", s.day(1, 0));
		s.task("D", "importance", 2);
		s.task("E", "importance", 3, "endDate", s.day(1, 14), "endDateWithTime", 1, "starred", 1);

		// Default: by due date (undated first), most important first, then title
		assertEquals("D C E A B", sorted(s));

		Prefs prefs = Prefs.getInstance(s.mCtx);
		// Importance descending, then title
		prefs.setString("appTaskSortOrder1", "3:0,0:1");
		// B and C tie at importance 4 and go by title, followed by E at 3, D at 2 and A at 1.
		assertEquals("B C E D A", sorted(s));
		// Dated first, starred last, due date descending, title descending
		prefs.setString("appTaskSortOrder1", "5:1,1:1,2:0,0:0");
		// D, the only undated task, goes last, and E, the only starred one, just before it. B is
		// due latest, and of C and A, both due tomorrow, title descending puts C first.
		assertEquals("B C A E D", sorted(s));
	}
}
