/*
 * Builds a small SQLite database in the old app's format at ImportEngine.PI2_DB_PATHNAME and runs
 * ImportService's engine on it. It then checks the rows that land in the task provider and the
 * calendar provider. The database's user version decides the outcome: 18 is imported, while 17
 * ends with an error broadcast and no tasks. The engine reports through broadcasts, and the last
 * one gives the result. The third test drives MainActivity's welcome dialog and checks that its
 * positive button starts ImportService.
 */
package net.ixsaza.pi3.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The import of the older version's database: a small database in the old format, built here,
 * is read into both providers; the welcome notice offers it.
 */
@RunWith(PIRunner.class)
public class ImportEngineTest {
	ModelTestStore mStore;
	File mFile;

	@Before
	public void setUp() {
		// ModelTestStore registers both providers and sets UTC, so the day() times written into
		// the old database match what the providers store.
		mStore = new ModelTestStore();
		mFile = new File(ImportEngine.PI2_DB_PATHNAME);
		// The parent folders must exist before openOrCreateDatabase can create the file.
		mFile.getParentFile().mkdirs();
	}

	@After
	public void tearDown() {
		// The file is removed after each test, so every test builds its own database.
		mFile.delete();
	}

	void buildOldDatabase(int version) {
		// The tables carry the old column sets, and columns the inserts below leave out stay null.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mFile, null);
		db.execSQL("CREATE TABLE lookup (lookup_id INTEGER, type INTEGER, value TEXT, custom_field_1 TEXT, custom_field_2 TEXT,"
				+ " custom_field_3 TEXT, custom_field_4 TEXT, custom_field_5 TEXT, external_uid TEXT, modified INTEGER)");
		db.execSQL("CREATE TABLE category (category_id INTEGER, name TEXT, icon TEXT, color TEXT, external_uid TEXT,"
				+ " modified INTEGER, flags INTEGER)");
		db.execSQL("CREATE TABLE recur (recur_id INTEGER, parent_id INTEGER, parent_type INTEGER, type INTEGER, interval INTEGER,"
				+ " time_start INTEGER, time_end INTEGER, pattern_start INTEGER, pattern_end INTEGER, occurrences INTEGER,"
				+ " day_of_week_mask INTEGER, day_of_month INTEGER, month_of_year INTEGER, instance INTEGER, modified INTEGER,"
				+ " time_zone TEXT)");
		db.execSQL("CREATE TABLE task (task_id INTEGER, subject TEXT, date_start INTEGER, date_end INTEGER, date_start_time INTEGER,"
				+ " date_end_time INTEGER, date_alarm INTEGER, date_completed INTEGER, status INTEGER, progress INTEGER,"
				+ " importance INTEGER, recur_id INTEGER, recur_details INTEGER, categories TEXT, note TEXT, privacy INTEGER,"
				+ " external_uid TEXT, modified INTEGER, project_id INTEGER, context_id INTEGER, starred INTEGER,"
				+ " gtd_status INTEGER, template_name TEXT, icon TEXT, color TEXT, links TEXT, priority INTEGER,"
				+ " parent_id INTEGER, calendar_id INTEGER)");
		db.execSQL("CREATE TABLE event (event_id INTEGER, subject TEXT, location TEXT, date_start INTEGER, date_end INTEGER,"
				+ " all_day INTEGER, attendees TEXT, alarm TEXT, status INTEGER, note TEXT, recur_id INTEGER, categories TEXT,"
				+ " privacy INTEGER, exception_id INTEGER, external_uid TEXT, modified INTEGER, template_name TEXT, icon TEXT,"
				+ " color TEXT, links TEXT, calendar_id INTEGER, time_zone TEXT, time_zone_end TEXT)");
		// Lookup type 1 becomes a context and type 2 a folder, as the checks on Home and Garden
		// show.
		db.execSQL("INSERT INTO lookup (lookup_id, type, value) VALUES (1, 1, 'Home'), (2, 2, 'Garden')");
		// a colour that is no number is dropped, not fatal
		db.execSQL("INSERT INTO category (category_id, name, icon, color) VALUES (1, 'Urgent', '', '255'), (2, 'Later', '', 'x')");
		// This row becomes an rrule containing FREQ=DAILY and COUNT=5, with occurrences giving the
		// count.
		db.execSQL("INSERT INTO recur (recur_id, type, interval, occurrences) VALUES (1, 0, 2, 5)");
		// Task 10 is due tomorrow with an alarm at day(1, -2), 22:00 today. Its project_id 2 and
		// context_id 1 point at the lookup rows Garden and Home.
		db.execSQL("INSERT INTO task (task_id, subject, date_end, date_alarm, importance, recur_id, recur_details, categories,"
				+ " project_id, context_id, parent_id) VALUES (10, 'Water plants', " + mStore.day(1, 0) + ", "
				+ mStore.day(1, -2) + ", 2, 1, 0, 'Urgent', 2, 1, 0)");
		// parent_id 10 is the old id of "Water plants" and must be mapped to that task's new
		// provider id.
		db.execSQL("INSERT INTO task (task_id, subject, parent_id, importance) VALUES (11, 'Buy hose', 10, 4)");
		// A row with a template_name must not be imported as a task.
		db.execSQL("INSERT INTO task (task_id, subject, template_name) VALUES (12, 'Draft', 'Template')");
		// The event runs from 12:00 to 14:00 two days ahead, and its alarm text '15' becomes a
		// 15-minute reminder.
		db.execSQL("INSERT INTO event (event_id, subject, location, date_start, date_end, all_day, alarm, categories)"
				+ " VALUES (1, 'Picnic', 'Park', " + mStore.day(2, 12) + ", " + mStore.day(2, 14) + ", 0, '15', 'Urgent')");
		// setVersion writes SQLite's user_version, which decides whether the import runs.
		db.setVersion(version);
		db.close();
	}

	/**
	 * Returns the first row matching the selection and fails, with the selection as message, when
	 * there is none. Each call is therefore also an assertion that the row exists.
	 */
	ContentValues row(Uri uri, String[] projection, String selection, String... args) {
		Cursor c = mStore.mCr.query(uri, projection, selection, args, null);
		assertNotNull(c);
		assertTrue(selection, c.moveToFirst());
		ContentValues cv = new ContentValues();
		android.database.DatabaseUtils.cursorRowToContentValues(c, cv);
		c.close();
		return cv;
	}

	List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void oldDatabaseIsImportedIntoTheProviders() {
		// This task exists before the import and already has parentId 10, the same number as an
		// old task id.
		long existing = mStore.task("Mine", "parentId", 10L);
		buildOldDatabase(18);
		ImportService service = Robolectric.buildService(ImportService.class).create().get();
		service.mEngine.startImport();

		long context = row(PIContract.PIContexts.CONTENT_URI, new String[] { "_id" }, "context_title=?", "Home").getAsLong("_id");
		long folder = row(PIContract.PIFolders.CONTENT_URI, new String[] { "_id" }, "folder_title=?", "Garden").getAsLong("_id");
		// Both categories become tags, including "Later", whose colour 'x' is not a number.
		long tag = row(PIContract.PITags.CONTENT_URI, new String[] { "_id", "tag_color" }, "tag_title=?", "Urgent").getAsLong("_id");
		row(PIContract.PITags.CONTENT_URI, new String[] { "_id" }, "tag_title=?", "Later");

		ContentValues water = row(PIContract.PITasks.CONTENT_URI, null, "title=?", "Water plants");
		assertEquals(context, (long) water.getAsLong("contextId"));
		assertEquals(folder, (long) water.getAsLong("folderId"));
		// The old importance 2 is stored as 3.
		assertEquals(3, (int) water.getAsInteger("importance"));
		assertTrue(water.getAsString("rrule").contains("FREQ=DAILY"));
		assertTrue(water.getAsString("rrule").contains("COUNT=5"));
		long waterId = water.getAsLong("_id");
		row(PIContract.PITasksTags.CONTENT_URI, new String[] { "tag_id" }, "task_id=? AND tag_id=?", "" + waterId, "" + tag);
		// The alarm of task 10 becomes a reminder row with parent_type 1 that points at the new
		// task.
		row(PIContract.PIReminders.CONTENT_URI, new String[] { "date" }, "parent_id=? AND parent_type=1", "" + waterId);

		assertEquals(waterId, (long) row(PIContract.PITasks.CONTENT_URI, null, "title=?", "Buy hose").getAsLong("parentId"));
		// a task that was there before keeps its parent
		assertEquals(10L, (long) row(PIContract.PITasks.CONTENT_URI, null, "_id=?", "" + existing).getAsLong("parentId"));
		Cursor drafts = mStore.mCr.query(PIContract.PITasks.CONTENT_URI, null, "title=?", new String[] { "Draft" }, null);
		// "Draft" is absent because the template row was skipped.
		assertEquals(0, drafts.getCount());
		drafts.close();

		ContentValues picnic = row(PIOwnCalendarContract.Events.CONTENT_URI, null, "title=?", "Picnic");
		assertEquals(mStore.day(2, 12), (long) picnic.getAsLong("dtstart"));
		assertEquals(mStore.day(2, 14), (long) picnic.getAsLong("dtend"));
		assertEquals("Park", picnic.getAsString("eventLocation"));
		// The event is placed in a calendar named "PI2 Imported Calendar".
		row(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id" }, "_id=? AND calendar_displayName=?",
				picnic.getAsString("calendar_id"), "PI2 Imported Calendar");
		assertEquals(15, (int) row(PIOwnCalendarContract.Reminders.CONTENT_URI, new String[] { "minutes" }, "event_id=?",
				picnic.getAsString("_id")).getAsInteger("minutes"));

		// Only the last broadcast is checked; earlier ones may report steps on the way.
		Intent last = broadcasts().get(broadcasts().size() - 1);
		assertEquals(ImportService.ACTION_REPORT_PROGRESS, last.getAction());
		assertEquals(R.string.message_importing_finished, last.getIntExtra("messageId", 0));
	}

	@Test
	public void aTooOldDatabaseIsRefusedWithAnError() {
		buildOldDatabase(17);
		// Version 17 is refused, and the import ends without writing tasks.
		Robolectric.buildService(ImportService.class).create().get().mEngine.startImport();

		Intent last = broadcasts().get(broadcasts().size() - 1);
		assertEquals(ImportService.ACTION_REPORT_ERROR, last.getAction());
		assertEquals(R.string.error_import_file_incorrect_version, last.getIntExtra("messageId", 0));
		Cursor c = mStore.mCr.query(PIContract.PITasks.CONTENT_URI, null, "title=?", new String[] { "Water plants" }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void theWelcomeNoticeOffersTheImport() {
		buildOldDatabase(18);
		// The notice flag and the storage permission are set so that the welcome dialog offers the
		// import.
		Prefs.getInstance(mStore.mCtx).setBoolean("appUpdateNotice", true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Advances the main looper by 1,100 ms, so work posted with a delay up to that time,
		// including whatever opens the dialog, has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(mStore.mCtx.getString(R.string.title_welcome), shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent service;
		// Other services may have been started first, so started intents are taken until the one
		// for ImportService; that intent must carry serviceCommand 1.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (service.getComponent() == null || !ImportService.class.getName().equals(service.getComponent().getClassName()));
		assertEquals(1, service.getIntExtra("serviceCommand", 0));
	}
}
