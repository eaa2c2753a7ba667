/*
 * Starts MainActivity under Robolectric with each kind of external intent and checks where it
 * lands: the main view and preview item it shows, or the editor it starts for result and the
 * entity it hands over. Starting, idling and finding started activities use helpers from
 * MainActivityTest. Rows come from a ModelTestStore made fresh before each test, so no test sees
 * another's data.
 */
package net.ixsaza.pi3;

import static net.ixsaza.pi3.MainActivityTest.idle;
import static net.ixsaza.pi3.MainActivityTest.start;
import static net.ixsaza.pi3.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.mainview.note.MainViewNoteDemo;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.widget.trigger.PITriggerWidget;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * The intents MainActivity handles: items opened by URI, a calendar file, shared text, and the
 * trigger widget's shortcuts.
 */
@RunWith(PIRunner.class)
public class MainActivityIntentsTest {
	ModelTestStore mStore;

	@Before
	public void setUp() {
		mStore = new ModelTestStore();
	}

	static Intent view(String path) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("content://net.ixsaza.informant/" + path));
	}

	@Test
	public void itemUrisOpenTheItemInItsView() {
		long task = mStore.task("Report");
		MainActivity a = start(view("tasks/" + task));
		assertTrue(a.getMainView() instanceof MainViewTask);
		// The preview item pairs the model's class name with the item id written as text.
		assertEquals(ModelTask.class.getName(), a.mPreviewItem.first);
		assertEquals(String.valueOf(task), a.mPreviewItem.second);

		long note = mStore.note("Ideas");
		a = start(view("notes/" + note));
		assertTrue(a.getMainView() instanceof MainViewNoteDemo);
		assertEquals(ModelNote.class.getName(), a.mPreviewItem.first);

		long begin = mStore.day(5, 14);
		long event = mStore.event(mStore.eventCalendar(), "Flight", begin, null, null);
		// An event URI also carries beginTime and endTime extras. The test expects calendar mode,
		// the current day set to five days after mToday, and a preview keyed by the instance's
		// unique id rather than by the event id.
		a = start(view("events/" + event).putExtra("beginTime", begin).putExtra("endTime", begin + ModelTestStore.HOUR));
		assertTrue(MainActivity.isCalendarMode(a.mViewMode));
		assertEquals(mStore.mToday + 5, a.getCurrentDay());
		assertEquals(ModelInstance.getInstance(a, event, begin).getUniqueId(), a.mPreviewItem.second);
	}

	@Test
	public void anEditUriEditsTheTaskOrCreatesItems() {
		long task = mStore.task("Report");
		MainActivity a = start(new Intent(Intent.ACTION_EDIT, Uri.parse("content://net.ixsaza.informant/tasks/" + task)));
		// ACTION_EDIT with a task id must pass that id to the task editor as rowId. Since 0 is the
		// default when the extra is missing, a missing extra fails the check.
		assertEquals(task, started(a, TaskEditorActivity.class).intent.getLongExtra("rowId", 0));

		mStore.eventCalendar();
		a = start(new Intent(Intent.ACTION_EDIT, Uri.parse("content://net.ixsaza.informant/events")));
		assertNotNull(started(a, EventEditorActivity.class));
	}

	@Test
	public void aCalendarFileBecomesANewEvent() throws Exception {
		mStore.eventCalendar();
		File ics = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invite.ics");
		FileWriter w = new FileWriter(ics);
		// The file uses CRLF line ends. DTSTART ends in Z, so it is UTC, and the 1893578400000
		// checked below is that moment in epoch milliseconds.
		w.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nBEGIN:VEVENT\r\nUID:1\r\n"
				+ "DTSTART:20300102T100000Z\r\nDTEND:20300102T110000Z\r\nSUMMARY:Board meeting\r\n"
				+ "LOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		w.close();
		MainActivity a = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(ics), "text/calendar"));
		// The test idles before looking for the editor, so that work queued while starting can run
		// first.
		idle(600);

		ShadowActivity.IntentForResult editor = started(a, EventEditorActivity.class);
		assertEquals(201, editor.requestCode);
		ParcelableEntity event = editor.intent.getParcelableExtra("event");
		assertEquals("Board meeting", event.getEntityValues().getAsString("title"));
		assertEquals("Room 4", event.getEntityValues().getAsString("eventLocation"));
		// The expected value is a boxed Long, because assertEquals on objects compares with equals
		// and getAsLong returns a Long.
		assertEquals(Long.valueOf(1893578400000L), event.getEntityValues().getAsLong("dtstart"));
	}

	@Test
	public void sharedTextBecomesANewTask() {
		MainActivity a = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Pick up parcel"));
		ShadowActivity.IntentForResult editor = started(a, TaskEditorActivity.class);
		ParcelableEntity task = editor.intent.getParcelableExtra("model");
		assertEquals("Pick up parcel", task.getEntityValues().getAsString("title"));
	}

	@Test
	public void triggerWidgetShortcutsOpenTheirViews() {
		MainActivity a = start(MainActivityTest.main());
		// Each shortcut is delivered through onNewIntent to the already running activity and is
		// followed by idle(300) before the check.
		a.onNewIntent(new Intent(Intent.ACTION_MAIN).setData(PITriggerWidget.URI_TASK));
		idle(300);
		assertTrue(a.getMainView() instanceof MainViewTask);

		a.onNewIntent(new Intent(Intent.ACTION_MAIN).setData(PITriggerWidget.URI_DAY));
		idle(300);
		assertTrue(a.getMainView() instanceof MainViewXDay);
		// URI_DAY must give the day view with one day; URI_WEEK is checked only by its count of
		// seven days.
		assertEquals(1, a.getNumDays());

		a.onNewIntent(new Intent(Intent.ACTION_MAIN).setData(PITriggerWidget.URI_WEEK));
		idle(300);
		assertEquals(7, a.getNumDays());

		a.onNewIntent(new Intent(Intent.ACTION_MAIN).setData(PITriggerWidget.URI_NEW_TASK));
		idle(300);
		assertNotNull(started(a, TaskEditorActivity.class));

		a.onNewIntent(new Intent(Intent.ACTION_MAIN).setData(PITriggerWidget.URI_SEARCH));
		idle(300);
		// URI_SEARCH counts as handled when search controls exist.
		assertNotNull(a.getSearchControls());
	}
}
