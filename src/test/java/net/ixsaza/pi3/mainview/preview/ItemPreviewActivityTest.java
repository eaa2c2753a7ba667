/*
 * Fills a store with an event, a task and a note, and opens the preview activity for each one.
 * Each preview is opened through an intent that names the model class and the row id, and the
 * window's views are then searched for the expected texts. The same opener drives the repeat
 * handler with a rule and an instance id, after which the event rows are read back from the
 * provider. The last test deletes a task while its preview is open and checks that the activity
 * ends up finishing.
 */
package net.ixsaza.pi3.mainview.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The preview screen shows an event, a task or a note with its fields, and closes when the item
 * is deleted.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemPreviewActivityTest {
	/**
	 * setup() runs the activity through create, start and resume, so its views exist when the
	 * caller reads them.
	 */
	static ItemPreviewActivity open(String type, String rowId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemPreviewActivity.class)
				.putExtra("type", type).putExtra("rowId", rowId);
		return Robolectric.buildActivity(ItemPreviewActivity.class, intent).setup().get();
	}

	/** Whether a shown text view under root contains text. */
	static boolean shows(View root, String text) {
		// isShown also checks the ancestors, so text in a hidden part of the screen does not
		// count. The text is matched by substring.
		if (root instanceof TextView && root.isShown() && ((TextView)root).getText().toString().contains(text))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
				if (shows(((ViewGroup)root).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void showsItemsWithTheirFields() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long cal = s.eventCalendar();
		long event = s.event(cal, "Meeting", s.day(1, 10), null, "Bring slides");
		long task = s.task("Report", "endDate", s.day(2, 0), "note", "Quarterly numbers");
		long note = s.note("Recipe", "note", "Two eggs");

		// An event is opened as one instance, keyed by the event id together with that instance's
		// start time.
		View root = open(ModelInstance.class.getName(), ModelInstance.getUniqueId(String.valueOf(event),
				String.valueOf(s.day(1, 10)))).getWindow().getDecorView();
		assertTrue(shows(root, "Meeting"));
		assertTrue(shows(root, "Bring slides"));

		root = open(ModelTask.class.getName(), String.valueOf(task)).getWindow().getDecorView();
		assertTrue(shows(root, "Report"));
		assertTrue(shows(root, "Quarterly numbers"));

		root = open(ModelNote.class.getName(), String.valueOf(note)).getWindow().getDecorView();
		assertTrue(shows(root, "Recipe"));
		assertTrue(shows(root, "Two eggs"));
	}

	@Test
	public void repeatAddedToAnEventKeepsItsLength() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long start = s.day(1, 10);
		long single = s.event(s.eventCalendar(), "Review", start, null, null);
		long series = s.event(s.eventCalendar(), "Standup", start, "FREQ=DAILY", null);
		// the series loses its rule and gets one again; the single event gets one
		repeat(s, series, start, "");
		repeat(s, series, start, "FREQ=WEEKLY");
		repeat(s, single, start, "FREQ=DAILY");
		for (long event : new long[] { single, series }) {
			// The row is read straight from the provider, past the preview, so the check sees what
			// was actually stored.
			Cursor c = s.mCr.query(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, event),
					new String[] { "dtend" }, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(start + ModelTestStore.HOUR, c.getLong(0));
			c.close();
		}
	}

	/** The rule that the repeat screen hands back for an event shown in the preview. */
	static void repeat(ModelTestStore s, long event, long start, String rule) {
		// The cookie carries the same instance id the preview was opened with, which ties the
		// returned rule to that instance.
		String instance = ModelInstance.getUniqueId(String.valueOf(event), String.valueOf(start));
		Bundle extras = new Bundle();
		extras.putString("rule", rule);
		extras.putString("cookie", instance);
		// Each call opens a new preview, so every change starts from the row as it was last
		// stored.
		ActionUtils.processEditRecurrence(open(ModelInstance.class.getName(), instance), extras);
	}

	@Test
	public void closesWhenItemIsDeleted() throws Exception {
		ModelTestStore s = new ModelTestStore();
		long task = s.task("Report");
		ItemPreviewActivity activity = open(ModelTask.class.getName(), String.valueOf(task));
		// The row is removed through the provider alone, while the preview stays open.
		s.mCr.delete(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath(String.valueOf(task)).build(), null, null);
		// the data-changed broadcast and the observer both rebuild the preview
		activity.sendBroadcast(new Intent("net.ixsaza.informant.provider.ACTION_DATA_CHANGED"));
		MainViewScreens.idle();
		activity.sendBroadcast(new Intent("net.ixsaza.informant.provider.ACTION_DATA_CHANGED"));
		MainViewScreens.idle();
		// isFinishing is true once finish() has been called, before the activity is destroyed.
		assertTrue(activity.isFinishing());
	}
}
