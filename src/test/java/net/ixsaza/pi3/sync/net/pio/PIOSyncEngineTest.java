/*
 * Runs PIOSyncEngine.syncAccount against a PIO server that setUp starts for each test and stops in
 * tearDown, then checks both sides: server records through the server's lookup calls, and local
 * rows through content-provider queries. setUp has to run in a fixed order. It starts the server,
 * writes its URL into the default preferences under PIONetUtils.PREF_SERVER_URL, creates a user
 * whose expiry is 30 days ahead, and then adds the local account. Each test changes the local
 * rows, the server records or both, calls sync(), and then matches the two sides through _sync_id,
 * which holds the server uid once a row has been synced.
 */
package net.ixsaza.pi3.sync.net.pio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3.sync.ui.pio.PIOSettingsActivity;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import stubs.pio.PIOServer;

/**
 * Syncing a PIO account through the engine against the replacement server.
 */
@RunWith(PIRunner.class)
public class PIOSyncEngineTest {
	static final String USER = "ann@example.com";
	static final String PASSWORD = "secret";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, used to set user expiry times
	 * relative to now.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * The server is restarted for every test, so records, users and blobs never carry over between
	 * tests.
	 */
	PIOServer mServer;
	Context mCtx;
	ContentResolver mCr;
	SyncAccount mAccount;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mServer = PIOServer.start();
		// The engine reads the server address from this preference, so it must be written before
		// any sync; commit() writes it synchronously.
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(PIONetUtils.PREF_SERVER_URL, mServer.getUrl()).commit();
		// The expiry is 30 days after now, so this user counts as current;
		// expiredAccountDoesNotSyncAndItsScreenShowsIt adds a second user whose expiry is in the
		// past.
		mServer.addUser(USER, PASSWORD, System.currentTimeMillis() + 30 * DAY);
		mAccount = addAccount();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The account as PIOAuthActivity makes it: task and note calendars, then the account. */
	SyncAccount addAccount() {
		// The same ContentValues is reused for both calendars; only _sync_id and item_type are
		// overwritten for the second insert, so the display name, colour, owner and account type
		// stay the same.
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", "Online");
		cv.put("calendar_color", -13408615);
		cv.put("owner_account", USER);
		cv.put("account_type", 1);
		// item_type 0 marks the task calendar, and its fixed uid is what localChangesGoUp later
		// finds among the server's calendars.
		cv.put("_sync_id", "InternalTaskCalendarUID");
		cv.put("item_type", 0);
		long task = Long.parseLong(mCr.insert(PIContract.PICalendars.CONTENT_URI, cv).getLastPathSegment());
		cv.put("_sync_id", "InternalNotesCalendarUID");
		cv.put("item_type", 1);
		long note = Long.parseLong(mCr.insert(PIContract.PICalendars.CONTENT_URI, cv).getLastPathSegment());
		// The SyncAccount gets both calendar row ids, so tasks and notes inserted with
		// mTaskCalendarId or mNoteCalendarId belong to this account.
		SyncAccount a = new SyncAccount(1, task, note);
		a.mUsername = USER;
		a.mPassword = PASSWORD;
		// The account must be registered in SyncPrefs, because tests read mLastServerChange,
		// mLastSync and mUsername back from there after a sync.
		SyncPrefs.getInstance(mCtx).addAccount(a);
		return a;
	}

	/**
	 * Passes mAccount itself rather than a copy reloaded from SyncPrefs, so a field changed only
	 * in memory, such as the wrong password in wrongPasswordFailsTheSync, reaches the engine.
	 */
	void sync() {
		new PIOSyncEngine(mCtx).syncAccount(mAccount);
	}

	/**
	 * keyValues alternates column name and value; the new row id is parsed from the last path
	 * segment of the returned URI.
	 */
	long insert(Uri uri, Object... keyValues) {
		return Long.parseLong(mCr.insert(uri, EditorScreens.values(keyValues)).getLastPathSegment());
	}

	/**
	 * Queries as the sync adapter and asserts the row is no longer dirty before returning its
	 * _sync_id, so each lookup also checks that the sync marked the row clean.
	 */
	String syncId(Uri uri, long id) {
		Cursor c = mCr.query(uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), new String[] { "_sync_id", "dirty" },
				"_id=" + id, null, null);
		try {
			assertTrue(c.moveToFirst());
			// A dirty value other than 0 fails the test with the row id and table in the message.
			assertEquals("row " + id + " of " + uri + " still dirty", 0, c.getInt(1));
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Creates one local item of every kind the engine uploads, syncs once, and checks that each
	 * item reached the server with its links to the others expressed as server uids.
	 */
	@Test
	public void localChangesGoUp() throws Exception {
		long folder = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Work", "folder_account_id", mAccount.mId);
		long context = insert(PIContract.PIContexts.CONTENT_URI, "context_title", "Office", "context_account_id", mAccount.mId);
		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "urgent", "tag_color", 0xff00ff00);
		long task = insert(PIContract.PITasks.CONTENT_URI, "title", "Report", "calendar_id", mAccount.mTaskCalendarId,
				"folderId", folder, "contextId", context, "importance", 4, "rrule", "FREQ=WEEKLY;BYDAY=MO");
		insert(PIContract.PITasksTags.CONTENT_URI, "task_id", task, "tag_id", tag);
		// parent_type 1 together with parent_id attaches the reminder and the location below to
		// the task; on the server both are expected to point to the task uid through "item".
		long reminder = insert(PIContract.PIReminders.CONTENT_URI, "parent_type", 1, "parent_id", task, "date", 1700000000000L);
		long location = insert(PIContract.PILocations.CONTENT_URI, "parent_type", 1, "parent_id", task, "title", "HQ", "lat", 48.2, "long", 16.4);
		long note = insert(PIContract.PINotes.CONTENT_URI, "title", "Idea", "note", "text", "calendar_id", mAccount.mNoteCalendarId);
		insert(PIContract.PINotesTags.CONTENT_URI, "note_id", note, "tag_id", tag);
		long template = insert(PIContract.PITaskTemplates.CONTENT_URI, "title", "Weekly", "template_title", "Weekly report",
				"calendar_id", mAccount.mTaskCalendarId);
		long contact = insert(PIContract.PIContacts.CONTENT_URI, "vcard", "BEGIN:VCARD\nVERSION:3.0\nFN:Bob\nEND:VCARD");
		// The attachment's content is written to a provider file URI first, and the attachment row
		// then refers to that file through data_uri; after the sync the server is expected to hold
		// exactly one blob.
		Uri file = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath("upfile").build();
		ParcelFileDescriptor pfd = mCr.openFileDescriptor(file, "rw");
		FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
		out.write("hello".getBytes("UTF-8"));
		out.close();
		pfd.close();
		// This attachment hangs on the note (parent_type 1 with the note's id), so its server
		// record is expected to point to the note uid.
		long attachment = insert(PIContract.PIAttachments.CONTENT_URI, "account_id", mAccount.mId, "parent_type", 1, "parent_id", note,
				"type", 1, "data_uri", file.toString());
		long smart = insert(PIContract.PISmartGroups.CONTENT_URI, "title", "Soon", "predicate", "completed == NO AND (dueDate <= TODAY + 7)");
		// The calendar is inserted as the sync adapter with the PIO account name and type, so it
		// belongs to the account the engine syncs; dirty 1 marks it for upload.
		Uri calUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build();
		long calendar = insert(calUri, "calendar_displayName", "Home", "name", "Home", "dirty", 1, "calendar_timezone", "UTC");
		long event = insert(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", calendar, "title", "Dentist", "dtstart", 1700000000000L,
				"dtend", 1700003600000L, "eventTimezone", "UTC");
		insert(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id", event, "attendeeName", "Bob", "attendeeEmail", "bob@example.com");
		insert(PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id", event, "minutes", 15, "method", 1);

		sync();

		String folderUid = syncId(PIContract.PIFolders.CONTENT_URI, folder);
		String contextUid = syncId(PIContract.PIContexts.CONTENT_URI, context);
		String taskUid = syncId(PIContract.PITasks.CONTENT_URI, task);
		String noteUid = syncId(PIContract.PINotes.CONTENT_URI, note);
		JSONObject t = mServer.findRecord(USER, "tasks", "uid", taskUid);
		assertEquals("Report", t.getString("title"));
		assertEquals(folderUid, t.getString("project"));
		assertEquals(contextUid, t.getString("context"));
		// Local importance 4 is expected to arrive on the server as priority 1.
		assertEquals(1, t.getInt("priority"));
		assertEquals("WEEKLY", t.getJSONObject("recurrence").getString("frequency"));
		String tagUid = mServer.findRecord(USER, "tags", "title", "urgent").getString("uid");
		assertEquals(tagUid, t.getJSONArray("tags").getString(0));
		assertEquals(tagUid, mServer.findRecord(USER, "notes", "uid", noteUid).getJSONArray("tags").getString(0));
		assertEquals(taskUid, mServer.findRecord(USER, "alarms", "uid", syncId(PIContract.PIReminders.CONTENT_URI, reminder)).getString("item"));
		assertEquals(taskUid, mServer.findRecord(USER, "locations", "uid", syncId(PIContract.PILocations.CONTENT_URI, location)).getString("item"));
		assertEquals("Weekly report", mServer.findRecord(USER, "tasktemplates", "uid", syncId(PIContract.PITaskTemplates.CONTENT_URI, template))
				.getString("templateTitle"));
		assertNotNull(mServer.findRecord(USER, "contacts", "uid", syncId(PIContract.PIContacts.CONTENT_URI, contact)));
		JSONObject a = mServer.findRecord(USER, "attachments", "uid", syncId(PIContract.PIAttachments.CONTENT_URI, attachment));
		assertEquals(noteUid, a.getString("item"));
		// A blob count of 1 shows that the file written above was uploaded once, together with its
		// attachment record.
		assertEquals(1, mServer.getBlobCount(USER));
		assertEquals("completed == NO AND (dueDate <= TODAY + 7)",
				mServer.findRecord(USER, "smartgroups", "uid", syncId(PIContract.PISmartGroups.CONTENT_URI, smart)).getString("predicate"));
		String calendarUid = mServer.findRecord(USER, "calendars", "title", "Home").getString("uid");
		JSONObject e = mServer.findRecord(USER, "events", "title", "Dentist");
		assertEquals(calendarUid, e.getString("cal"));
		assertEquals(e.getString("uid"), mServer.findRecord(USER, "attendees", "email", "bob@example.com").getString("item"));
		JSONObject eventAlarm = mServer.findRecord(USER, "alarms", "item", e.getString("uid"));
		// The event reminder was set to 15 minutes, and the server stores it as a relative trigger
		// in seconds: 15 * 60 = 900.
		assertEquals(900, eventAlarm.getInt("relativeTrigger"));
		// The account's internal task calendar is uploaded as a calendar record under its fixed
		// uid as well, not only the user-made "Home" calendar.
		assertNotNull(mServer.findRecord(USER, "calendars", "uid", "InternalTaskCalendarUID"));
		// A successful sync leaves a server change marker above 0 in the stored account.
		assertTrue(SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId).mLastServerChange > 0);
	}

	/**
	 * Returns 0 when no row has the given _sync_id, so a missing row shows up as a failed equality
	 * check rather than an exception.
	 */
	long idOf(Uri uri, String syncId) {
		Cursor c = mCr.query(uri, new String[] { "_id" }, "_sync_id=?", new String[] { syncId }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Queries as the sync adapter, so the count covers the rows that caller sees; no projection is
	 * given because only the row count is used.
	 */
	long count(Uri uri, String selection) {
		Cursor c = mCr.query(uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Puts records straight into the server and checks that one sync turns them into local rows
	 * with their references resolved to local ids.
	 */
	@Test
	public void serverChangesComeDown() throws Exception {
		// The first sync runs before any record is put on the server, so the records below count
		// as changes made after the account was already synced.
		sync();
		mServer.putRecord(USER, "folders", new JSONObject().put("uid", "F1").put("title", "Home"));
		mServer.putRecord(USER, "tags", new JSONObject().put("uid", "G1").put("title", "blue").put("color", "#0000FF"));
		mServer.putRecord(USER, "tasks", new JSONObject().put("uid", "T1").put("cal", "InternalTaskCalendarUID").put("title", "Buy milk")
				.put("project", "F1").put("tags", new JSONArray().put("G1")).put("priority", 5)
				.put("dueDate", "2024-05-01T00:00:00Z").put("dueDateHasTime", 0));
		mServer.putRecord(USER, "notes", new JSONObject().put("uid", "N1").put("title", "Recipe").put("note", "flour"));
		mServer.putRecord(USER, "calendars", new JSONObject().put("uid", "C1").put("title", "Work").put("color", "#FF0000"));
		mServer.putRecord(USER, "events", new JSONObject().put("uid", "E1").put("cal", "C1").put("title", "Standup")
				.put("startDate", "2024-05-02T09:00:00Z").put("endDate", "2024-05-02T09:15:00Z").put("isAllDay", 0)
				.put("recurrence", new JSONObject().put("frequency", "DAILY").put("count", 5)));
		mServer.putRecord(USER, "alarms", new JSONObject().put("uid", "A1").put("item", "T1").put("relativeTrigger", 3600));
		mServer.putRecord(USER, "smartgroups", new JSONObject().put("uid", "S1").put("title", "Starred").put("entity", "Task")
				.put("predicate", "starred == YES"));

		// The task refers to the folder F1 and the tag G1 by uid; these references have to be
		// resolved to the local rows created from those records.
		sync();

		long task = idOf(PIContract.PITasks.CONTENT_URI, "T1");
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "title", "folderId", "importance", "endDate", "dirty" }, "_id=" + task, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Buy milk", c.getString(0));
		assertEquals(idOf(PIContract.PIFolders.CONTENT_URI, "F1"), c.getLong(1));
		// Server priority 5 is expected to become local importance 3, and the row must come down
		// clean (dirty 0).
		assertEquals(3, c.getInt(2));
		long due = c.getLong(3);
		assertEquals(0, c.getInt(4));
		c.close();
		assertEquals(1, count(PIContract.PITasksTags.CONTENT_URI, "task_id=" + task + " AND tag_title='blue'"));
		assertEquals(1, count(PIContract.PINotes.CONTENT_URI, "_sync_id='N1' AND title='Recipe' AND calendar_id=" + mAccount.mNoteCalendarId));
		// The alarm's relativeTrigger of 3600 seconds becomes an absolute reminder date one hour
		// before the task's stored end date: due - 3,600,000 ms.
		assertEquals(1, count(PIContract.PIReminders.CONTENT_URI, "_sync_id='A1' AND parent_type=1 AND parent_id=" + task + " AND date=" + (due - 3600000L)));
		c = mCr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "title", "rrule", "calendar_id" }, "_sync_id='E1'", null, null);
		assertTrue(c.moveToFirst());
		// The recurrence object, with frequency DAILY and count 5, is expected as the RRULE text
		// FREQ=DAILY;COUNT=5.
		assertEquals("FREQ=DAILY;COUNT=5", c.getString(1));
		long calendar = c.getLong(2);
		c.close();
		c = mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "calendar_displayName" }, "_id=" + calendar + " AND _sync_id='C1'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Work", c.getString(0));
		c.close();
		c = mCr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] { "predicate", "predicate_parsed" }, "_sync_id='S1'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("starred == YES", c.getString(0));
		// The predicate is kept as written, and predicate_parsed is expected to hold something
		// other than "0" once the group comes down.
		assertFalse("0".equals(c.getString(1)));
		c.close();
	}

	/**
	 * Syncs a task and a note up, then deletes the task locally and the note on the server; the
	 * second sync must carry each deletion to the other side.
	 */
	@Test
	public void deletionsGoBothWays() throws Exception {
		long task = insert(PIContract.PITasks.CONTENT_URI, "title", "Old", "calendar_id", mAccount.mTaskCalendarId);
		long note = insert(PIContract.PINotes.CONTENT_URI, "title", "Gone soon", "calendar_id", mAccount.mNoteCalendarId);
		sync();
		String taskUid = syncId(PIContract.PITasks.CONTENT_URI, task);
		String noteUid = syncId(PIContract.PINotes.CONTENT_URI, note);

		// Deleting through the item URI without the sync-adapter flag is an ordinary user delete,
		// which the next sync has to upload.
		mCr.delete(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + task).build(), null, null);
		mServer.deleteRecord(USER, "notes", noteUid);
		sync();

		assertNull(mServer.findRecord(USER, "tasks", "uid", taskUid));
		// The server must both drop the record and list its uid among the deleted task uids.
		assertTrue(mServer.getDeletedUids(USER, "tasks").contains(taskUid));
		// count queries as the sync adapter, so a count of 0 means the rows are gone for that
		// caller as well, not merely hidden.
		assertEquals(0, count(PIContract.PITasks.CONTENT_URI, "_id=" + task));
		assertEquals(0, count(PIContract.PINotes.CONTENT_URI, "_id=" + note));
	}

	/**
	 * Collects the text of every TextView below v in child order, each followed by a newline; a
	 * view that is neither a TextView nor a ViewGroup contributes an empty string.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * Switches the account to a user whose expiry is already past, and checks that the sync
	 * uploads nothing, keeps the account's sync markers at 0, stores the expiry, and makes the
	 * open settings screen show the expired label.
	 */
	@Test
	public void expiredAccountDoesNotSyncAndItsScreenShowsIt() throws Exception {
		// The expiry is set two days before now, so the server treats this user as expired.
		mServer.addUser("old@example.com", PASSWORD, System.currentTimeMillis() - 2 * DAY);
		mAccount.mUsername = "old@example.com";
		SyncPrefs.getInstance(mCtx).updateAccount(mAccount);
		insert(PIContract.PITasks.CONTENT_URI, "title", "Not sent", "calendar_id", mAccount.mTaskCalendarId);
		// The settings screen is opened before the sync and checked both times: no expired label
		// before, the label present after.
		PIOSettingsActivity screen = Robolectric.buildActivity(PIOSettingsActivity.class, new Intent().putExtra("rowId", mAccount.mId)).setup().get();
		assertFalse(texts(screen.getWindow().getDecorView()).contains(mCtx.getString(R.string.label_expired)));

		sync();
		// Runs the main-looper work queued during the sync, which the screen needs before its new
		// text can be read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(mServer.getRecords("old@example.com", "tasks").isEmpty());
		SyncAccount a = SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId);
		assertEquals(0, a.mLastServerChange);
		assertEquals(0, a.mLastSync);
		// The stored expiry is compared at whole-second precision: for example, 1700000000123 ms
		// truncates to 1700000000000.
		assertEquals(mServer.getExpiration("old@example.com") / 1000 * 1000, Prefs.getInstance(mCtx).getLong("appLastPioExpiration"));
		assertTrue(texts(screen.getWindow().getDecorView()).contains(mCtx.getString(R.string.label_expired)));
	}

	/**
	 * Uploads one task, asks for a reset of the online account, runs the service command that
	 * results from it, and waits until the server holds no tasks or calendars.
	 */
	@Test
	public void resetEmptiesTheOnlineAccount() throws Exception {
		insert(PIContract.PITasks.CONTENT_URI, "title", "Wiped", "calendar_id", mAccount.mTaskCalendarId);
		sync();
		assertEquals(1, mServer.getRecords(USER, "tasks").size());

		// The reset does not run inline; it starts services, and the loop below picks out the one
		// to run by hand.
		Sync.resetPIOnline(mCtx, USER, PASSWORD);
		Intent command;
		// Started-service intents are taken in order and skipped until one carries serviceCommand
		// 10.
		do
			command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (command.getIntExtra("serviceCommand", 0) != 10);
		// The service is built and onStartCommand is called directly, because nothing else starts
		// it under the test runner.
		SyncService service = Robolectric.buildService(SyncService.class, command).create().get();
		service.onStartCommand(command, 0, 1);
		// Waits at most 500 × 10 ms, about 5 seconds, for the tasks to disappear and for no server
		// session to remain open.
		for (int i = 0; i < 500 && (!mServer.getRecords(USER, "tasks").isEmpty() || mServer.getSessionCount() != 0); i++)
			Thread.sleep(10);

		assertTrue(mServer.getRecords(USER, "tasks").isEmpty());
		assertTrue(mServer.getRecords(USER, "calendars").isEmpty());
	}

	/**
	 * Syncs with a password the server rejects and checks that nothing is uploaded and that an
	 * error broadcast names the sync error string.
	 */
	@Test
	public void wrongPasswordFailsTheSync() throws Exception {
		// The password is changed only on the in-memory account, which sync() passes on as it is.
		mAccount.mPassword = "wrong";
		insert(PIContract.PITasks.CONTENT_URI, "title", "Kept", "calendar_id", mAccount.mTaskCalendarId);

		sync();

		assertTrue(mServer.getRecords(USER, "tasks").isEmpty());
		Intent error = null;
		// If several ACTION_SHOW_ERROR broadcasts were sent, the last one is kept for the check.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (SyncService.ACTION_SHOW_ERROR.equals(i.getAction()))
				error = i;
		assertEquals(R.string.error_informant_sync, error.getIntExtra("stringResource", 0));
	}
}
