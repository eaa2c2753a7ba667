package net.ixsaza.pi3.mainview.xday.list;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The days an item is listed on: events until their end (not the day a timed event ends at
 * midnight), tasks over their span or on their due day by the task logic, completed tasks on the
 * day they were completed.
 */
@RunWith(PIRunner.class)
public class DayListViewTest {
	@Test
	public void itemsOfEachDay() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		s.event(cal, "Late", s.day(1, 23), null, null);
		s.task("Span", "startDate", s.day(1, 0), "endDate", s.day(3, 0));
		s.task("Done", "endDate", s.day(3, 0), "completed", s.day(2, 9));
		Prefs.getInstance(s.mCtx).setBoolean("calendarShowCompleted", true);
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		ModelLoader.loadModels(s.mCtx, 3, models, s.mToday + 1, true, false);

		String[] inProgress = new String[3];
		String[] dueOnly = new String[3];
		for (int i = 0; i < 3; i++) {
			inProgress[i] = MainViewScreens.titles(DayListView.getModelsOfDay(s.mCtx, models, s.mToday + 1 + i, 0));
			dueOnly[i] = MainViewScreens.titles(DayListView.getModelsOfDay(s.mCtx, models, s.mToday + 1 + i, 1));
		}
		assertEquals("[Late, Span] [Done, Span] [Span]", inProgress[0] + " " + inProgress[1] + " " + inProgress[2]);
		assertEquals("[Late] [Done] [Span]", dueOnly[0] + " " + dueOnly[1] + " " + dueOnly[2]);
	}
}
