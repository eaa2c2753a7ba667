/*
 * Builds a small activity holding a calendar strip, stores one all-day event and one timed event
 * through the test store, and polls the strip's adapter until it reports colours for the all-day
 * event's day. Host is both the activity and the day tracker the strip reads, so mDay is set
 * before setup creates the strip. The checks then expect exactly one colour on the all-day event's
 * start day, and none on the day after it or on the timed event's day.
 */
package net.ixsaza.pi3.mainview.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The calendar strip marks the days of all-day and multi-day events stored through the calendar
 * provider with their colour.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarListViewTest {
	/**
	 * Passed to the strip twice, as its context and as its CurrentDayTracker, so getCurrentDay
	 * hands the strip the day the test sets in mDay.
	 */
	public static class Host extends ActivityWithLoader implements CurrentDayTracker {
		int mDay;
		CalendarListView mStrip;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mStrip = new CalendarListView(this, this, false, 5);
			setContentView(mStrip);
		}

		public int getCurrentDay() {
			return mDay;
		}

		/**
		 * Month and year changes are ignored, because the test only reads day colours.
		 */
		public void setCurrentMonthYear(int month, int year) {
		}
	}

	@Test
	public void stripMarksDaysOfAllDayEvents() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		// an all-day event on day +3 and a timed one on day +5
		s.insert(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Trip", "allDay", 1,
				"dtstart", s.day(3, 0), "dtend", s.day(4, 0), "eventTimezone", "UTC");
		s.event(cal, "Meeting", s.day(5, 10), null, null);

		ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
		// Set on the activity before setup() runs onCreate, so the strip is built while the
		// tracker already reports today.
		controller.get().mDay = s.mToday;
		Host host = controller.setup().get();
		CalendarListAdapter adapter = host.mStrip.mAdapter;

		ArrayList<Integer> colors = null;
		// Each round sleeps 5 ms so work on other threads can progress, then runs 100 ms of
		// main-looper time so posted results are delivered. After 200 rounds without colours, the
		// null check below fails.
		for (int i = 0; i < 200 && colors == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			colors = adapter.getDayColors(s.mToday + 3);
		}
		assertNotNull(colors);
		assertEquals(1, colors.size());
		assertEquals(0xff0000ff, (int)colors.get(0));
		// The all-day event ends at midnight of day +4, and that end does not mark day +4.
		assertNull(adapter.getDayColors(s.mToday + 4));
		// A timed event on a single day leaves its day unmarked.
		assertNull(adapter.getDayColors(s.mToday + 5));
	}
}
