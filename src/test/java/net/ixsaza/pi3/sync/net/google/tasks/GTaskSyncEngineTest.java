/*
 * Runs GTaskSyncEngine against a local GoogleApiServer stub. Setup gives the device a Google
 * account and token, a task calendar with _sync_id "gtasks", and an account that uses that
 * calendar. It also builds a second Tasks client on the same token to play another client. Tests
 * create lists and tasks on both sides, sync, and compare local rows (via local) with the server's
 * lists and tasks (via server).
 */
package net.ixsaza.pi3.sync.net.google.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.google.GoogleApiServer;

/**
 * Syncing a Google Tasks account through the engine against the replacement server.
 */
@RunWith(PIRunner.class)
public class GTaskSyncEngineTest {
	static final String USER = "ann@example.com";

	GoogleApiServer mServer;
	Context mCtx;
	ContentResolver mCr;
	SyncAccount mAccount;
	Tasks mOther;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mServer = GoogleApiServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(GTaskSyncEngine.PREF_ROOT_URL, mServer.getUrl()).commit();
		final String token = mServer.addUser(USER);
		// the device's Google account and its token (what Play services' sign-in leaves)
		Account account = new Account(USER, "com.google");
		shadowOf(AccountManager.get(mCtx)).addAccount(account);
		// The token is stored under the tasks scope string so the engine can fetch it.
		AccountManager.get(mCtx).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/tasks", token);
		// the account as GTaskAuth makes it
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", "Google Tasks");
		cv.put("owner_account", USER);
		cv.put("_sync_id", "gtasks");
		cv.put("item_type", 0);
		cv.put("account_type", 3);
		long calendar = Long.parseLong(mCr.insert(PIContract.PICalendars.CONTENT_URI, cv).getLastPathSegment());
		// The new calendar row is given to the account as its task calendar.
		mAccount = new SyncAccount(3, calendar, 0);
		mAccount.mUsername = USER;
		SyncPrefs.getInstance(mCtx).addAccount(mAccount);
		// another client of the same user
		mOther = new Tasks.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
				r -> r.getHeaders().setAuthorization("Bearer " + token)).setRootUrl(mServer.getUrl()).setApplicationName("test").build();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	void sync() {
		new GTaskSyncEngine(mCtx).syncAccount(SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId));
	}

	long insert(Uri uri, Object... keyValues) {
		// Builds the row from alternating key and value arguments and returns the new id from the
		// URI's last path segment.
		return Long.parseLong(mCr.insert(uri, EditorScreens.values(keyValues)).getLastPathSegment());
	}

	/** The local task of that title: _id, _sync_id, folderId, parentId, dirty; or null. */
	ContentValues local(String title) {
		// Rows with deleted set are left out, so a locally deleted task reads as null.
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
				new String[] { "_id", "_sync_id", "folderId", "parentId", "dirty", "endDate" }, "title=? AND deleted=0", new String[] { title }, null);
		try {
			if (!c.moveToFirst())
				return null;
			ContentValues cv = new ContentValues();
			cv.put("_id", c.getLong(0));
			cv.put("_sync_id", c.getString(1));
			cv.put("folderId", c.getLong(2));
			cv.put("parentId", c.getLong(3));
			cv.put("dirty", c.getInt(4));
			cv.put("endDate", c.getLong(5));
			// A second live task with the same title fails the test.
			assertFalse(c.moveToNext());
			return cv;
		} finally {
			c.close();
		}
	}

	/** The server's lists by title, and their live tasks by title. */
	HashMap<String, Task> server(HashMap<String, String> lists) throws Exception {
		HashMap<String, Task> tasks = new HashMap<String, Task>();
		for (TaskList list : mOther.tasklists().list().execute().getItems()) {
			lists.put(list.getTitle(), list.getId());
			com.google.api.services.tasks.model.Tasks items = mOther.tasks().list(list.getId()).setMaxResults(100).execute();
			// An empty list returns null items.
			if (items.getItems() != null)
				for (Task t : items.getItems())
					tasks.put(t.getTitle(), t);
		}
		return tasks;
	}

	@Test
	public void firstSyncBringsListsAndTasksTogether() throws Exception {
		String work = mOther.tasklists().insert(new TaskList().setTitle("Work")).execute().getId();
		String report = mOther.tasks().insert(work, new Task().setTitle("Report")).execute().getId();
		// Draft is created as a child of Report.
		mOther.tasks().insert(work, new Task().setTitle("Draft")).setParent(report).execute();
		mOther.tasks().insert("@default", new Task().setTitle("Milk").setDue("2026-03-05T00:00:00.000Z")).execute();
		// A local folder of this account, expected to become a server list called Home.
		long home = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Home", "folder_account_id", mAccount.mId);
		long paint = insert(PIContract.PITasks.CONTENT_URI, "title", "Paint", "calendar_id", mAccount.mTaskCalendarId, "folderId", home);
		// Brushes sits under Paint, in the Home folder.
		insert(PIContract.PITasks.CONTENT_URI, "title", "Brushes", "calendar_id", mAccount.mTaskCalendarId, "folderId", home, "parentId", paint);
		insert(PIContract.PITasks.CONTENT_URI, "title", "Call", "calendar_id", mAccount.mTaskCalendarId);

		sync();

		// down
		Cursor c = mCr.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { work }, null);
		assertTrue(c.moveToFirst());
		long workId = c.getLong(0);
		c.close();
		assertEquals(workId, (long) local("Report").getAsLong("folderId"));
		assertEquals(local("Report").getAsLong("_id"), local("Draft").getAsLong("parentId"));
		// A task of the "@default" list gets folderId 0, no folder.
		assertEquals(0L, (long) local("Milk").getAsLong("folderId"));
		// The due value is midnight UTC; locally endDate is midnight of the same day in the
		// default zone, e.g. one hour earlier at an offset of +1 h.
		assertEquals(1772668800000L - java.util.TimeZone.getDefault().getOffset(1772668800000L), (long) local("Milk").getAsLong("endDate"));
		// up
		HashMap<String, String> lists = new HashMap<String, String>();
		HashMap<String, Task> tasks = server(lists);
		// _sync_id is "listId,taskId": here the Home list's id and Paint's server id.
		assertEquals(lists.get("Home") + "," + tasks.get("Paint").getId(), local("Paint").getAsString("_sync_id"));
		assertEquals(tasks.get("Paint").getId(), tasks.get("Brushes").getParent());
		// A task with no folder goes to the "@default" list.
		assertNotNull(mOther.tasks().get("@default", tasks.get("Call").getId()).execute());
		// Uploaded rows are no longer dirty.
		assertEquals(0, (int) local("Brushes").getAsInteger("dirty"));
	}

	@Test
	public void changesAndDeletionsFollowBothWays() throws Exception {
		String milk = mOther.tasks().insert("@default", new Task().setTitle("Milk")).execute().getId();
		String bread = mOther.tasks().insert("@default", new Task().setTitle("Bread")).execute().getId();
		long call = insert(PIContract.PITasks.CONTENT_URI, "title", "Call", "calendar_id", mAccount.mTaskCalendarId);
		long paint = insert(PIContract.PITasks.CONTENT_URI, "title", "Paint", "calendar_id", mAccount.mTaskCalendarId);
		sync();
		// Server ids taken before the changes, to compare with afterwards.
		HashMap<String, Task> tasks = server(new HashMap<String, String>());
		assertNotNull(local("Bread"));

		mOther.tasks().patch("@default", milk, new Task().setTitle("Oat milk")).execute();
		mOther.tasks().delete("@default", bread).execute();
		ContentValues cv = new ContentValues();
		cv.put("title", "Call Ann");
		mCr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + call).build(), cv, null, null);
		mCr.delete(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + paint).build(), null, null);

		sync();

		// The renamed server task kept its id: it is the second part of _sync_id.
		assertEquals(milk, local("Oat milk").getAsString("_sync_id").split(",")[1]);
		assertNull(local("Bread"));
		HashMap<String, Task> after = server(new HashMap<String, String>());
		// The local rename updated the same server task rather than making a new one.
		assertEquals(tasks.get("Call").getId(), after.get("Call Ann").getId());
		assertNull(after.get("Paint"));
		// Listing with deleted items shows Paint marked deleted on the server.
		assertTrue(mOther.tasks().list("@default").setShowDeleted(true).execute().getItems().stream()
				.anyMatch(t -> t.getId().equals(tasks.get("Paint").getId()) && Boolean.TRUE.equals(t.getDeleted())));
	}
}
