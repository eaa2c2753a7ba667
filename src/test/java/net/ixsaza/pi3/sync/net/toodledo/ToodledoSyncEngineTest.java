/*
 * Runs ToodledoSyncEngine.syncAccount against a Toodledo server started per test, whose base URL
 * is written into the default preferences. setUp registers a client and a user, creates the
 * account's task and note calendars, signs in once for the account's tokens and once more for
 * mOther, a separate token the test uses to act on the server directly. Tests set up items on the
 * server through call() with mOther and on the device through content inserts, run sync(), then
 * check the device with row() and the server with server(). sync() reloads the account from
 * SyncPrefs each time, so tokens stored by one sync are used by the next.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.toodledo.ToodledoServer;

/**
 * Syncing a Toodledo account through the engine against the replacement server.
 */
@RunWith(PIRunner.class)
public class ToodledoSyncEngineTest {
	static final String USER = "ann@example.com";
	/**
	 * One minute in milliseconds: 60 * 1000 = 60,000.
	 */
	static final long MIN = 60 * 1000L;

	ToodledoServer mServer;
	Application mCtx;
	ContentResolver mCr;
	SyncAccount mAccount;
	/**
	 * A second access token for the same user, so the test's own server calls never use the
	 * account's tokens.
	 */
	String mOther;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mServer = ToodledoServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(ToodledoNetUtils.PREF_BASE_URL, mServer.getUrl()).commit();
		mServer.registerClient("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "http://pim.example/authorize");
		// The third argument to addUser is passed as true for this user.
		mServer.addUser(USER, "secret", true);
		// the account as ToodledoAuth makes it
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", "Toodledo");
		cv.put("owner_account", USER);
		cv.put("account_type", 2);
		// The calendars' _sync_id values are "tasks" and "notes", with item_type 0 and 1 marking
		// the task calendar and the note calendar.
		cv.put("_sync_id", "tasks");
		cv.put("item_type", 0);
		long tasks = Long.parseLong(mCr.insert(PIContract.PICalendars.CONTENT_URI, cv).getLastPathSegment());
		cv.put("_sync_id", "notes");
		cv.put("item_type", 1);
		long notes = Long.parseLong(mCr.insert(PIContract.PICalendars.CONTENT_URI, cv).getLastPathSegment());
		mAccount = new SyncAccount(7, tasks, notes);
		mAccount.mUsername = USER;
		mAccount.mPassword = "1";
		// The first sign-in supplies the account's access and refresh tokens, element 0 and
		// element 1 of the result.
		String[] tokens = mServer.signIn(USER);
		mAccount.mExtraParams.put("accessToken", tokens[0]);
		mAccount.mExtraParams.put("refreshToken", tokens[1]);
		mAccount.mExtraParams.put("completed", true);
		SyncPrefs.getInstance(mCtx).addAccount(mAccount);
		// A second sign-in issues the token the test itself uses.
		mOther = mServer.signIn(USER)[0];
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	void sync() {
		// Rereads the account so the engine sees the tokens and the server change marker saved by
		// the previous sync, not the stale copy held by the test.
		mAccount = SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId);
		new ToodledoSyncEngine(mCtx).syncAccount(mAccount);
	}

	long insert(Uri uri, Object... keyValues) {
		return Long.parseLong(mCr.insert(uri, EditorScreens.values(keyValues)).getLastPathSegment());
	}

	/** The values of the one row that matches, or null. */
	ContentValues row(Uri uri, String selection, String... args) {
		// Integer columns are copied as longs and all other columns as strings; the assert before
		// returning fails the test when more than one row matches.
		Cursor c = mCr.query(uri, null, selection, args, null);
		try {
			if (!c.moveToFirst())
				return null;
			ContentValues cv = new ContentValues();
			for (int i = 0; i < c.getColumnCount(); i++)
				if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER)
					cv.put(c.getColumnName(i), c.getLong(i));
				else
					cv.put(c.getColumnName(i), c.getString(i));
			assertFalse("more than one row for " + selection, c.moveToNext());
			return cv;
		} finally {
			c.close();
		}
	}

	/** The server's records of a list call, by title (or name). */
	JSONObject server(String path, String title) throws Exception {
		// The list call asks for extra fields so that folder, context, tag, parent, reminder and
		// due values can be checked; a record matches on "title" or, failing that, on "name",
		// because folders and contexts carry a name instead of a title.
		JSONArray array = new JSONArray(mServer.call(mOther, path, "fields", "folder,context,tag,parent,remind,duedate,duetime"));
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			if (title.equals(o.optString("title", o.optString("name"))))
				return o;
		}
		return null;
	}

	String add(String path, String json) throws Exception {
		// The parameter name is the first path segment, for example "tasks" for "tasks/add.php";
		// the id of the first record in the answer is returned.
		String answer = mServer.call(mOther, path, path.split("/")[0], json);
		return new JSONArray(answer).getJSONObject(0).getString("id");
	}

	/**
	 * Fills both sides with folders, contexts, tags, subtasks, reminders and notes before the
	 * first sync, then checks that each side receives the other's items with their links intact.
	 */
	@Test
	public void firstSyncBringsBothSidesTogether() throws Exception {
		String work = new JSONArray(mServer.call(mOther, "folders/add.php", "name", "Work")).getJSONObject(0).getString("id");
		String home = new JSONArray(mServer.call(mOther, "contexts/add.php", "name", "Home")).getJSONObject(0).getString("id");
		// due 1 Jan 2026 at 10:00 (wall time), remind 30 minutes before
		String milk = add("tasks/add.php", "[{\"title\":\"Buy milk\",\"folder\":\"" + work + "\",\"context\":\"" + home
				+ "\",\"tag\":\"shop, urgent\",\"duedate\":1767268800,\"duetime\":1767261600,\"remind\":30}]");
		add("tasks/add.php", "[{\"title\":\"Skim\",\"parent\":\"" + milk + "\"}]");
		add("notes/add.php", "[{\"title\":\"Recipe\",\"text\":\"Flour\",\"folder\":\"" + work + "\"}]");

		// The device-side items form a folder, a task due at 1767348000000 ms with a time of day,
		// a subtask, a tag, a reminder 15 minutes before the due time, and a note.
		long local = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Errands", "folder_account_id", mAccount.mId);
		long due = 1767348000000L; // 2 Jan 2026 10:00 UTC
		long bob = insert(PIContract.PITasks.CONTENT_URI, "title", "Call Bob", "calendar_id", mAccount.mTaskCalendarId,
				"folderId", local, "endDate", due, "endDateWithTime", 1);
		insert(PIContract.PITasks.CONTENT_URI, "title", "Dial", "calendar_id", mAccount.mTaskCalendarId, "parentId", bob);
		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "phone", "tag_color", 0xff00ff00);
		insert(PIContract.PITasksTags.CONTENT_URI, "task_id", bob, "tag_id", tag);
		insert(PIContract.PIReminders.CONTENT_URI, "parent_type", 1, "parent_id", bob, "date", due - 15 * MIN);
		insert(PIContract.PINotes.CONTENT_URI, "title", "Idea", "note", "Sky", "calendar_id", mAccount.mNoteCalendarId);

		sync();

		// down
		long workId = row(PIContract.PIFolders.CONTENT_URI, "_sync_id=?", work).getAsLong("_id");
		long homeId = row(PIContract.PIContexts.CONTENT_URI, "_sync_id=?", home).getAsLong("_id");
		ContentValues m = row(PIContract.PITasks.CONTENT_URI, "title=?", "Buy milk");
		assertEquals(workId, (long) m.getAsLong("folderId"));
		assertEquals(homeId, (long) m.getAsLong("contextId"));
		// The server's duetime of 1767261600 seconds is a wall-clock time, so the local end date
		// is that value in milliseconds shifted by the default zone's offset; in UTC the offset is
		// 0 and end is 1767261600000.
		long end = 1767261600000L - TimeZone.getDefault().getOffset(1767261600000L);
		assertEquals(end, (long) m.getAsLong("endDate"));
		// The tag string "shop, urgent" has to be split into two tag links on the downloaded task.
		assertNotNull(row(PIContract.PITasksTags.CONTENT_URI, "task_id=? AND tag_title=?", m.getAsString("_id"), "shop"));
		assertNotNull(row(PIContract.PITasksTags.CONTENT_URI, "task_id=? AND tag_title=?", m.getAsString("_id"), "urgent"));
		// The server's remind value of 30 minutes becomes a reminder 30 × 60,000 = 1,800,000 ms
		// before the end date.
		assertEquals(end - 30 * MIN, (long) row(PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=?",
				m.getAsString("_id")).getAsLong("date"));
		assertEquals(m.getAsLong("_id"), row(PIContract.PITasks.CONTENT_URI, "title=?", "Skim").getAsLong("parentId"));
		assertEquals(workId, (long) row(PIContract.PINotes.CONTENT_URI, "title=?", "Recipe").getAsLong("folderId"));

		// up
		JSONObject errands = server("folders/get.php", "Errands");
		JSONObject b = server("tasks/get.php", "Call Bob");
		assertEquals(errands.getString("id"), b.getString("folder"));
		assertEquals("phone", b.getString("tag"));
		// The local reminder set 15 minutes before the due time is expected on the server as
		// remind 15.
		assertEquals(15, b.getInt("remind"));
		assertEquals(b.getString("id"), server("tasks/get.php", "Dial").getString("parent"));
		// After the upload, the local task's _sync_id holds the id the server gave it.
		assertEquals(b.getString("id"), row(PIContract.PITasks.CONTENT_URI, "_id=" + bob).getAsString("_sync_id"));
		assertEquals("Sky", server("notes/get.php", "Idea").getString("text"));
		assertNotEquals(0, SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId).mLastServerChange);
	}

	/**
	 * After a first sync, makes an edit and a deletion on each side and expires every access
	 * token; the next sync has to renew its token and still carry all four changes across.
	 */
	@Test
	public void changesAndDeletionsFollowWithARenewedToken() throws Exception {
		String milk = add("tasks/add.php", "[{\"title\":\"Buy milk\"}]");
		String recipe = add("notes/add.php", "[{\"title\":\"Recipe\",\"text\":\"Flour\"}]");
		long bob = insert(PIContract.PITasks.CONTENT_URI, "title", "Call Bob", "calendar_id", mAccount.mTaskCalendarId);
		long idea = insert(PIContract.PINotes.CONTENT_URI, "title", "Idea", "note", "Sky", "calendar_id", mAccount.mNoteCalendarId);
		sync();
		String bobId = server("tasks/get.php", "Call Bob").getString("id");
		String oldToken = mAccount.mExtraParams.getString("accessToken");

		mServer.call(mOther, "tasks/edit.php", "tasks", "[{\"id\":\"" + milk + "\",\"title\":\"Buy oat milk\"}]");
		mServer.call(mOther, "notes/delete.php", "notes", "[\"" + recipe + "\"]");
		mCr.delete(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + bob).build(), null, null);
		ContentValues cv = new ContentValues();
		cv.put("note", "Sea");
		mCr.update(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath("" + idea).build(), cv, null, null);
		// Expiring the access tokens after these changes means the second sync starts with an
		// invalid access token.
		mServer.expireAccessTokens();

		sync();

		// mOther expired as well, so a new sign-in is needed before the checks below can call the
		// server.
		mOther = mServer.signIn(USER)[0];
		assertEquals(milk, row(PIContract.PITasks.CONTENT_URI, "title=?", "Buy oat milk").getAsString("_sync_id"));
		assertNull(row(PIContract.PINotes.CONTENT_URI, "_sync_id=?", recipe));
		assertNull(server("tasks/get.php", "Call Bob"));
		// The server must list the uid of the task deleted on the device among its deleted tasks.
		assertTrue(new JSONArray(mServer.call(mOther, "tasks/deleted.php", "after", "0")).toString().contains(bobId));
		// The lookup is made as the sync adapter, and even then no row is expected for the deleted
		// task.
		assertNull(row(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
				"_id=" + bob));
		assertEquals("Sea", server("notes/get.php", "Idea").getString("text"));
		SyncAccount saved = SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId);
		// A different access token saved in SyncPrefs shows that the sync renewed the token and
		// stored the new one.
		assertNotEquals(oldToken, saved.mExtraParams.getString("accessToken"));
	}

	/**
	 * With access tokens expired and the server set to 2 tokens per hour, the sync must fail with
	 * exactly one error broadcast naming the excessive-tokens string, and mLastSync must keep its
	 * earlier value.
	 */
	@Test
	public void excessiveTokensGetTheirOwnMessage() throws Exception {
		mServer.expireAccessTokens();
		mServer.setTokensPerHour(2);
		long before = mAccount.mLastSync;

		sync();

		ArrayList<Integer> messages = new ArrayList<Integer>();
		// The broadcast action is matched against a literal string, and every stringResource
		// carried by a matching broadcast is collected.
		for (Intent i : shadowOf(mCtx).getBroadcastIntents())
			if ("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR".equals(i.getAction()))
				messages.add(i.getIntExtra("stringResource", 0));
		assertEquals(1, messages.size());
		assertEquals(R.string.error_sync_toodledo_excessive_tokens, (int) messages.get(0));
		assertEquals(before, SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId).mLastSync);
	}
}
