/*
 * Puts two overlapping timed events today, one event tomorrow and a task due today into a store,
 * picks the hourly layout and finds the hour container in the window. It checks the titles of the
 * day and that the task sits among the all-day items. It also checks each block's span in minutes
 * and its column.
 */
package net.ixsaza.pi3.mainview.xday.hour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The day view in the hourly layout puts timed items in the hours (overlapping ones side by side)
 * and the others among the all-day items.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayHourViewContainerTest {
	@Test
	public void timedItemsInHoursOthersAllDay() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		s.event(cal, "Meeting", s.day(0, 10), null, null);
		s.event(cal, "Lunch", s.day(0, 10) + ModelTestStore.HOUR / 2, null, null);
		s.event(cal, "Tomorrow", s.day(1, 10), null, null);
		s.task("Call", "endDate", s.day(0, 0));
		Prefs.getInstance(s.mCtx).setInt("XDayMode7", -1);

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_X_DAY);
		final DayHourViewContainer hours = MainViewScreens.find(activity.getWindow().getDecorView(), DayHourViewContainer.class);
		assertNotNull(hours);
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainViewScreens.titles(hours.getAllModels()).equals("[Call, Lunch, Meeting]");
			}
		}));
		assertEquals("[Call]", MainViewScreens.titles(hours.mAllDayModels.get(0)));
		ArrayList<String> blocks = new ArrayList<String>();
		for (DayHourViewContainer.Block b : hours.mBlocks)
			blocks.add(b.mStart + "-" + b.mEnd + " " + b.mColumn + "/" + b.mColumns);
		// Spans are in minutes from midnight: 10:00 is 600 and the one-hour Meeting ends at 660.
		// Lunch starts half an hour later at 630, so the two share the width as columns 0 and 1 of
		// 2.
		assertEquals("[600-660 0/2, 630-690 1/2]", blocks.toString());
	}
}
