/*
 * Seeds events, a weekly series, tasks and notes through ModelTestStore. It then asks ModelLoader,
 * on its background thread, for the day two days after today. The loader fills models and signals
 * through one of two Runnables, and the test idles the main looper so whichever is posted there
 * can run. Only items on that day come back: the event and the task due then, the pinned note and
 * the weekly occurrence. The event and the task on day 3, and the unpinned note, stay out.
 */
package net.ixsaza.pi3.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;

import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.PIRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PIRunner.class)
public class ModelLoaderTest {

	@Test
	public void loadsEventsRecurringInstancesTasksAndNotesOfADay() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		s.event(cal, "Meeting", s.day(2, 10), null, null);
		long weekly = s.event(cal, "Weekly", s.day(-5, 12), "FREQ=WEEKLY", "Icon: X\nnotes");
		s.event(cal, "Other day", s.day(3, 10), null, null);
		s.task("Due", "endDate", s.day(2, 0));
		s.task("Later", "startDate", s.day(3, 0), "endDate", s.day(4, 0));
		s.note("Pinned", "pinDate", s.day(2, 0));
		s.note("Loose");

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ModelLoader loader = new ModelLoader(activity);
		final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// The first callback sets done[0] and the second sets done[1]; an array lets the anonymous
		// Runnables write to them.
		final boolean[] done = new boolean[2];
		loader.loadModelsInBackground(1, models, s.mToday + 2, true, true, new Runnable() {
			public void run() {
				done[0] = true;
			}
		}, new Runnable() {
			public void run() {
				done[1] = true;
			}
		});
		// Requests given before the thread starts wait for it
		loader.startBackgroundThread();
		// Runs up to 500 rounds of 10 ms, about five seconds, and stops as soon as either flag is
		// set.
		for (int i = 0; i < 500 && !done[0] && !done[1]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		loader.stopBackgroundThread();

		assertTrue(done[0]);
		assertEquals("[Due, Meeting, Pinned, Weekly]", ModelTaskTest.titles(models));
		for (BaseModel m : models) {
			// The series starts five days ago at noon, so weekly repetition puts an occurrence on
			// day -5 + 7 = 2, at 12 * 60 = 720 minutes after midnight.
			if (m instanceof ModelInstance && ((ModelInstance) m).mId == weekly) {
				ModelInstance instance = (ModelInstance) m;
				assertEquals(s.mToday + 2, instance.startDay);
				assertEquals(12 * 60, instance.startTime);
				assertEquals(s.day(2, 12), instance.startMillis);
				assertEquals(weekly + ":" + s.day(2, 12), instance.getUniqueId());
				// The description begins with "Icon: X", and that X is read as the occurrence's
				// icon.
				assertEquals("X", instance.mEventIcon);
			}
		}
	}
}
