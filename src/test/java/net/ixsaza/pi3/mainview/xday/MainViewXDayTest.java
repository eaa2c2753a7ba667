/*
 * Places an event, a task and a pinned note inside the current week, plus one event a week later,
 * then sets the x-day preferences and opens the tab. It checks the week's first day, a day index
 * and the shown titles. It then flings forward and checks that both the view and the activity
 * moved seven days ahead and show only the later event.
 */
package net.ixsaza.pi3.mainview.xday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.xday.list.DayListViewContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The x-day tab in the list layout shows the items of its week (starting on Monday); swiping
 * moves by the days shown.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewXDayTest {
	static boolean shows(final MainViewXDay view, final String titles) throws Exception {
		return MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainViewScreens.titles(view.getAllModels()).equals(titles);
			}
		});
	}

	@Test
	public void weekListStartsOnMondayAndSwipes() throws Exception {
		ModelTestStore s = new ModelTestStore();
		// (w + 6) % 7 is 0 when the weekday number w is 1; otherwise it counts the days back to
		// that weekday, so w = 3 steps back 2 days.
		int monday = s.mToday - (UtilsDate.julianDayToWeekday(s.mToday) + 6) % 7;
		// d is the offset of that first day from today, so d + 1 to d + 6 fall in the shown week
		// and d + 8 falls in the next one.
		int d = monday - s.mToday;
		long cal = s.eventCalendar();
		s.event(cal, "Meeting", s.day(d + 1, 10), null, null);
		s.task("Report", "endDate", s.day(d + 3, 0));
		s.note("Pinned", "pinDate", s.day(d + 6, 0));
		s.event(cal, "Next week", s.day(d + 8, 10), null, null);
		Prefs prefs = Prefs.getInstance(s.mCtx);
		prefs.setInt("XDayMode7", 0);
		prefs.setInt("appNumDays", 7);

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_X_DAY);
		MainViewXDay view = (MainViewXDay)activity.getMainView();
		assertTrue(view.mViewSwitcher.getCurrentView() instanceof DayListViewContainer);
		assertEquals(monday, view.getCurrentDay());
		assertEquals(1, view.getDayIndex(monday + 1));
		assertTrue(shows(view, "[Meeting, Pinned, Report]"));

		((BaseXDayContainer)view.mViewSwitcher.getCurrentView()).doManualFling(true);
		MainViewScreens.idle();
		assertEquals(monday + 7, view.getCurrentDay());
		assertEquals(monday + 7, activity.getCurrentDay());
		assertTrue(shows(view, "[Next week]"));
	}
}
