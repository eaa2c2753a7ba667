/*
 * Builds a store with a timed event, an all-day event over two days, a task and a pinned note,
 * then opens the month tab. The first checks cover which titles the grid holds for each day and
 * which the day list shows. tap() then sends a down and an up touch to one day's cell, and the
 * test waits for the day list and the activity's current day to follow that day.
 */
package net.ixsaza.pi3.mainview.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.shared.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The month tab puts the items of each day in the grid and lists the selected day's items below
 * it; a tap on a day selects it.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewMonthTest {
	/**
	 * Taps the cell of julianDay in the first week row on screen whose seven days include it, and
	 * throws if no shown row covers that day.
	 */
	static void tap(MonthListView grid, int julianDay) {
		for (int i = 0; i < grid.mListView.getChildCount(); i++) {
			MonthWeekView week = (MonthWeekView)grid.mListView.getChildAt(i);
			int index = julianDay - week.getFirstJulianDay();
			if (index < 0 || index > 6)
				continue;
			int left = Utils.scale(grid.getContext(), 20);
			// Puts the touch in the middle of column index, within the area right of the left
			// margin. With a width of 720 and a margin of 20, index 3 gives 20 + 700 * 3.5 / 7 =
			// 370.
			float x = left + (week.getWidth() - left) * (index + 0.5f) / 7;
			float y = week.getHeight() / 2;
			long now = SystemClock.uptimeMillis();
			week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			// The up event comes at the same point 50 ms after the down event, so the row sees one
			// short tap.
			week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			return;
		}
		throw new AssertionError("day not on screen");
	}

	@Test
	public void gridAndDayListShowItemsOfDays() throws Exception {
		final ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		s.event(cal, "Meeting", s.day(0, 10), null, null);
		s.insert(net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", cal,
				"title", "Trip", "allDay", 1, "dtstart", s.day(2, 0), "dtend", s.day(4, 0), "eventTimezone", "UTC");
		s.task("Report", "endDate", s.day(3, 0));
		s.note("Pinned", "pinDate", s.day(3, 0));

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_MONTH);
		final MainViewMonth view = (MainViewMonth)activity.getMainView();
		final MonthListAdapter grid = view.mGrid.mAdapter;
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getModels(s.mToday + 3) != null
						&& MainViewScreens.titles(grid.getModels(s.mToday + 3)).equals("[Pinned, Report, Trip]")
						&& MainViewScreens.titles(view.getAllModels()).equals("[Meeting]");
			}
		}));
		// Trip ends at the start of day +4, so it is listed on day +2 and day +3, and day +4 holds
		// nothing.
		assertEquals("[Trip]", MainViewScreens.titles(grid.getModels(s.mToday + 2)));
		assertEquals("[]", MainViewScreens.titles(grid.getModels(s.mToday + 4)));

		// a tap on day +3 in its week
		tap(view.mGrid, s.mToday + 3);
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainViewScreens.titles(view.getAllModels()).equals("[Pinned, Report, Trip]");
			}
		}));
		assertEquals(s.mToday + 3, activity.getCurrentDay());
	}
}
