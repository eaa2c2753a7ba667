package net.ixsaza.pi3.mainview.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The agenda lists the items of the days around the current one, loads more days at either end
 * of the list, and shows a tapped item in its preview pane.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewAgendaTest {
	@Test
	public void endlessListAndPreview() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		s.event(cal, "Meeting", s.day(1, 10), null, null);
		s.event(cal, "Far ahead", s.day(45, 10), null, null);
		s.event(cal, "Long ago", s.day(-20, 10), null, null);
		s.task("Report", "endDate", s.day(0, 0));

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_AGENDA);
		final MainViewAgenda view = (MainViewAgenda)activity.getMainView();
		final AgendaListAdapter adapter = view.mAdapter;
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainViewScreens.titles(adapter.getAllModels()).equals("[Meeting, Report]");
			}
		}));
		// today's header comes first, then its task
		assertEquals(Integer.valueOf(s.mToday), adapter.getItem(0));
		assertTrue(adapter.getItem(1) instanceof ModelTask);
		assertEquals(s.mToday, adapter.getDayForPosition(1));

		adapter.loadMore(true);
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainViewScreens.titles(adapter.getAllModels()).equals("[Far ahead, Meeting, Report]");
			}
		}));
		adapter.loadMore(false);
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainViewScreens.titles(adapter.getAllModels()).equals("[Far ahead, Long ago, Meeting, Report]");
			}
		}));

		// a tap on the task shows it in the preview
		MainAgendaContainer container = view.getCurrentSwipeView().mContainer;
		int position = 0;
		while (!(adapter.getItem(position) instanceof ModelTask))
			position++;
		container.mList.performItemClick(null, position, position);
		assertEquals(adapter.getItem(position), container.mPreview.getModel());
	}
}
