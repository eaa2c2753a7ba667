/*
 * Robolectric tests of the app's content provider through a ContentResolver. They cover the
 * default calendars and local sync account; saving, changing and deleting tasks, notes, tags,
 * folders and contacts; reminders and their task alerts; the by-day task query; and the
 * maintenance receiver's registration. setUp pins the default time zone to UTC so that day columns
 * come out as fixed Julian days, and it runs a first query so the database and its default rows
 * exist. Deletes made as the app only mark rows, while URIs carrying caller_is_syncadapter=true
 * can see marked rows and remove them for good.
 */
package net.ixsaza.pi3.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(PIRunner.class)
public class PIProviderTest {
	/**
	 * The 1000L makes the product a long, so sums such as JAN1 + 20 * DAY stay in long arithmetic.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/** 2024-01-01 00:00 UTC, Julian day 2460311 */
	private static final long JAN1 = 1704067200000L;
	/**
	 * Expected in the startDay, endDay and completedDay columns, and used as a bound of the by-day
	 * query.
	 */
	private static final int JD_JAN1 = 2460311;

	private Context mCtx;
	private ContentResolver mCr;

	@Before
	public void setUp() {
		// UTC keeps the day columns independent of the host's zone: JAN1 plus 10 hours stays on
		// JD_JAN1 here, but in a zone 11 hours behind UTC it would fall on the previous day.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		count(PIContract.PICalendars.CONTENT_URI, null); // the app opens its database at start
	}

	private static Uri asSyncAdapter(Uri uri) {
		// Marks the request as coming from a sync adapter, which the tests use to see soft-deleted
		// rows and to delete them for good.
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	private int count(Uri uri, String selection) {
		// Only _id is projected because callers need just the row count.
		Cursor c = mCr.query(uri, new String[] { "_id" }, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private long defaultCalendar() {
		// Task calendar id kept in the app's preferences; insertTask puts every new task there.
		return Prefs.getInstance(mCtx).getLong("defaultTaskCalendar");
	}

	private long insertTask(String title, long start, long end) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", defaultCalendar());
		cv.put("title", title);
		cv.put("startDate", start);
		cv.put("endDate", end);
		// The provider returns the new row's URI, and its last segment is the id.
		return ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
	}

	@Test
	public void newDatabaseHasDefaultCalendarsAndLocalAccount() {
		long taskCalendar = defaultCalendar();
		long noteCalendar = Prefs.getInstance(mCtx).getLong("defaultNoteCalendar");
		assertNotNull(PIContractUtils.getCalendar(mCtx, null, taskCalendar));
		// The task calendar has item_type 0 and the note calendar has item_type 1.
		assertEquals(0, PIContractUtils.getCalendar(mCtx, null, taskCalendar).getEntityValues().getAsInteger("item_type").intValue());
		assertEquals(1, PIContractUtils.getCalendar(mCtx, null, noteCalendar).getEntityValues().getAsInteger("item_type").intValue());

		// Exactly one account has account_type 0, and it points at both default calendars.
		Cursor c = mCr.query(PIContract.PISyncAccounts.CONTENT_URI,
				new String[] { "_id", "taskCalendarId", "noteCalendarId" }, "account_type=0", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(taskCalendar, c.getLong(1));
		assertEquals(noteCalendar, c.getLong(2));
		long accountId = c.getLong(0);
		c.close();
		// getCalendarAccounts maps a calendar id to its account id, so the task calendar must map
		// to that same account.
		assertEquals(accountId, PIContractUtils.getCalendarAccounts(mCtx, true).get(taskCalendar).longValue());
	}

	@Test
	public void taskIsSavedReadChangedAndDeleted() {
		// The task runs from 10:00 on JAN1 to 10:00 the next day, so startDay is JD_JAN1 and
		// endDay is JD_JAN1 + 1.
		long id = insertTask("Buy milk", JAN1 + 10 * 3600 * 1000L, JAN1 + DAY + 10 * 3600 * 1000L);
		ParcelableEntity task = PIContractUtils.getTask(mCtx, null, id);
		assertEquals("Buy milk", task.getEntityValues().getAsString("title"));
		assertEquals(JD_JAN1, task.getEntityValues().getAsInteger("startDay").intValue());
		assertEquals(JD_JAN1 + 1, task.getEntityValues().getAsInteger("endDay").intValue());
		// A task inserted by the app is marked dirty for the sync adapter and starts visible.
		assertEquals(1, task.getEntityValues().getAsInteger("dirty").intValue());
		assertEquals(1, task.getEntityValues().getAsInteger("visible").intValue());

		ContentValues cv = new ContentValues();
		cv.put("title", "Buy oat milk");
		// completed at JAN1 plus 2 days must give completedDay JD_JAN1 + 2, so the provider
		// derives day columns on update as well as on insert.
		cv.put("completed", JAN1 + 2 * DAY);
		Uri uri = ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id);
		assertEquals(1, mCr.update(uri, cv, null, null));
		task = PIContractUtils.getTask(mCtx, null, id);
		assertEquals("Buy oat milk", task.getEntityValues().getAsString("title"));
		assertEquals(JD_JAN1 + 2, task.getEntityValues().getAsInteger("completedDay").intValue());

		// The app's delete only marks the row
		assertEquals(1, mCr.delete(uri, null, null));
		// The marked task reads back through the app as an entity with no values, while the
		// sync-adapter view still finds the row with deleted=1.
		assertEquals(0, PIContractUtils.getTask(mCtx, null, id).getEntityValues().size());
		assertEquals(1, count(asSyncAdapter(PIContract.PITasks.CONTENT_URI), "_id=" + id + " AND deleted=1"));
		// A sync adapter's delete removes it
		mCr.delete(asSyncAdapter(uri), null, null);
		assertEquals(0, count(asSyncAdapter(PIContract.PITasks.CONTENT_URI), "_id=" + id));
	}

	@Test
	public void noteTagAndFolderAreSavedReadChangedAndDeleted() {
		ContentValues folder = new ContentValues();
		folder.put("folder_title", "Home");
		folder.put("folder_account_id", PIContractUtils.getCalendarAccounts(mCtx, true).get(defaultCalendar()));
		// The folder belongs to the account of the default task calendar.
		long folderId = ContentUris.parseId(mCr.insert(PIContract.PIFolders.CONTENT_URI, folder));

		ContentValues tag = new ContentValues();
		tag.put("tag_title", "urgent");
		// 0xffff0000 is a negative int, and the read-back compares intValue so the sign matches.
		tag.put("tag_color", 0xffff0000);
		long tagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, tag));

		ContentValues note = new ContentValues();
		note.put("calendar_id", Prefs.getInstance(mCtx).getLong("defaultNoteCalendar"));
		note.put("title", "Ideas");
		note.put("folderId", folderId);
		long noteId = ContentUris.parseId(mCr.insert(PIContract.PINotes.CONTENT_URI, note));
		ContentValues link = new ContentValues();
		link.put("note_id", noteId);
		link.put("tag_id", tagId);
		// This link row ties the note to the tag; getNote returns it among the note's PINotesTags
		// sub-values.
		mCr.insert(PIContract.PINotesTags.CONTENT_URI, link);

		ParcelableEntity read = PIContractUtils.getNote(mCtx, null, noteId);
		// getNote joins in the folder's title and the tag's color.
		assertEquals("Home", read.getEntityValues().getAsString("folder_title"));
		assertEquals(0xffff0000, read.getEntityValues().getAsInteger("tag_color").intValue());
		assertEquals(tagId, read.getSubValues(PIContract.PINotesTags.CONTENT_URI).get(0).getAsLong("tag_id").longValue());

		ContentValues rename = new ContentValues();
		rename.put("tag_title", "later");
		mCr.update(ContentUris.withAppendedId(PIContract.PITags.CONTENT_URI, tagId), rename, null, null);
		assertEquals("later", PIContractUtils.getTag(mCtx, null, tagId).getEntityValues().getAsString("tag_title"));

		// Soft deletes: the folder's notes leave it, the tag's links go
		mCr.delete(ContentUris.withAppendedId(PIContract.PIFolders.CONTENT_URI, folderId), null, null);
		mCr.delete(ContentUris.withAppendedId(PIContract.PITags.CONTENT_URI, tagId), null, null);
		assertEquals(0, PIContractUtils.getFolder(mCtx, null, folderId).getEntityValues().size());
		assertEquals(0, PIContractUtils.getTag(mCtx, null, tagId).getEntityValues().size());
		read = PIContractUtils.getNote(mCtx, null, noteId);
		// After the folder is deleted the note's folderId reads 0, and the tag's links are gone.
		assertEquals(0, read.getEntityValues().getAsInteger("folderId").intValue());
		assertTrue(read.getSubValues(PIContract.PINotesTags.CONTENT_URI).isEmpty());

		mCr.delete(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, noteId), null, null);
		assertEquals(0, PIContractUtils.getNote(mCtx, null, noteId).getEntityValues().size());
		// Deleting the note and then the folder as sync adapter removes both rows outright.
		mCr.delete(asSyncAdapter(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, noteId)), null, null);
		mCr.delete(asSyncAdapter(ContentUris.withAppendedId(PIContract.PIFolders.CONTENT_URI, folderId)), null, null);
		assertEquals(0, count(asSyncAdapter(PIContract.PINotes.CONTENT_URI), "_id=" + noteId));
		assertEquals(0, count(asSyncAdapter(PIContract.PIFolders.CONTENT_URI), "_id=" + folderId));
	}

	private Uri tagsOf(long accountId) {
		// Sync-adapter tags URI narrowed to one account; the same tag _id can show a different
		// dirty or deleted state through each account's URI.
		return asSyncAdapter(PIContract.PITags.CONTENT_URI).buildUpon().appendQueryParameter("account_id", "" + accountId).build();
	}

	@Test
	public void syncAdapterTagChangeAndDeleteHitThatTagsRows() {
		Cursor c = mCr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id" }, "account_type=0", null, null);
		c.moveToFirst();
		long local = c.getLong(0);
		c.close();
		ContentValues account = new ContentValues();
		account.put("account_type", 1);
		account.put("username", "ann");
		// A second account with account_type 1 and a username, next to the local one.
		long server = ContentUris.parseId(mCr.insert(PIContract.PISyncAccounts.CONTENT_URI, account));
		long[] tags = new long[2];
		for (int i = 0; i < 2; i++) {
			ContentValues tag = new ContentValues();
			tag.put("tag_title", "tag" + i);
			tag.put("_sync_id", "S" + i);
			tag.put("dirty", 0);
			// Each tag is inserted as that account's sync adapter with a _sync_id and dirty 0,
			// like rows pulled from a server.
			tags[i] = ContentUris.parseId(mCr.insert(tagsOf(server), tag));
		}
		ContentValues clean = new ContentValues();
		clean.put("dirty", 0);
		// Clearing dirty through the app-side URI means only later changes can set it.
		mCr.update(PIContract.PITags.CONTENT_URI, clean, null, null);

		// Renamed on the server: the tag goes up again to the other accounts
		ContentValues rename = new ContentValues();
		rename.put("tag_title", "renamed");
		rename.put("dirty", 0);
		mCr.update(ContentUris.withAppendedId(tagsOf(server), tags[1]), rename, null, null);
		// Only the renamed tags[1] turns dirty in the local account's view; tags[0] was not
		// touched.
		assertEquals(1, count(tagsOf(local), "_id=" + tags[1] + " AND dirty=1"));
		assertEquals(0, count(tagsOf(local), "_id=" + tags[0] + " AND dirty=1"));

		// Deleted on the server: that account's row goes, the other accounts' row is marked deleted
		mCr.delete(tagsOf(server), "_sync_id=?", new String[] { "S1" });
		// The delete selects _sync_id S1, which is tags[1].
		assertEquals(0, count(tagsOf(server), "_id=" + tags[1]));
		assertEquals(1, count(tagsOf(local), "_id=" + tags[1] + " AND deleted=1"));
		assertEquals(1, count(tagsOf(server), "_id=" + tags[0] + " AND deleted=0"));
	}

	@Test
	public void contactDeletedHereGoesWhenTheSyncAdapterDeletesIt() {
		ContentValues contact = new ContentValues();
		contact.put("createdDate", JAN1);
		contact.put("_sync_id", "C1");
		// Inserted by the app with a _sync_id, so the app's delete only marks the contact.
		long id = ContentUris.parseId(mCr.insert(PIContract.PIContacts.CONTENT_URI, contact));
		mCr.delete(ContentUris.withAppendedId(PIContract.PIContacts.CONTENT_URI, id), null, null);
		Uri sync = PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		assertEquals(1, count(sync, "_id=" + id + " AND deleted=1"));
		// The sync adapter's delete matches on deleted=1 and the _sync_id, and reports one row
		// removed.
		assertEquals(1, mCr.delete(sync, "deleted=1 AND _sync_id=?", new String[] { "C1" }));
		assertEquals(0, count(sync, "_id=" + id));
	}

	@Test
	public void taskReminderSetsAlarmAndSchedulesAlert() {
		// The due date is taken from the real clock, so the reminder one hour before it still lies
		// ahead of now.
		long due = System.currentTimeMillis() + 3 * DAY;
		long id = insertTask("Pay rent", 0, due);
		ContentValues reminder = new ContentValues();
		reminder.put("parent_id", id);
		reminder.put("parent_type", 1);
		reminder.put("date", due - 3600 * 1000L);
		long reminderId = ContentUris.parseId(mCr.insert(PIContract.PIReminders.CONTENT_URI, reminder));

		ParcelableEntity task = PIContractUtils.getTask(mCtx, null, id);
		// Adding the reminder sets has_alarm on the task and creates a task alert at the
		// reminder's time, with state 0.
		assertEquals(1, task.getEntityValues().getAsInteger("has_alarm").intValue());
		assertEquals(reminderId, task.getSubValues(PIContract.PIReminders.CONTENT_URI).get(0).getAsLong("_id").longValue());
		Cursor c = mCr.query(PIContract.PITaskAlerts.CONTENT_URI, new String[] { "alarm_time", "state" }, "task_id=" + id, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(due - 3600 * 1000L, c.getLong(0));
		assertEquals(0, c.getInt(1));
		c.close();

		// Removing the task's only reminder clears has_alarm and drops its alert.
		mCr.delete(ContentUris.withAppendedId(PIContract.PIReminders.CONTENT_URI, reminderId), null, null);
		assertEquals(0, PIContractUtils.getTask(mCtx, null, id).getEntityValues().getAsInteger("has_alarm").intValue());
		assertEquals(0, count(PIContract.PITaskAlerts.CONTENT_URI, "task_id=" + id));
	}

	@Test
	public void runtimeReceiverIsNotExported() {
		// The query makes sure the provider has started before the registered receivers are read.
		mCr.query(PIContract.PISyncAccounts.CONTENT_URI, null, null, null, null).close();
		int found = 0;
		for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (!w.getIntentFilter().hasAction("net.ixsaza.informant.ACTION_DO_MAINTENANCE")) continue;
			found++;
			// targetSdk 34 on API 34+ throws without an export flag
			assertTrue((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		}
		// At least one matching receiver is required, otherwise the loop would pass with nothing
		// checked.
		assertTrue(found > 0);
	}

	@Test
	public void tasksByDayReturnsTheTasksOfTheRange() {
		// The query uses the Julian days JD_JAN1 and JD_JAN1 + 6 as its bounds. inside lies
		// between them, spanning starts before and ends after, before and after lie outside, and
		// three tasks have start 0.
		long inside = insertTask("inside", JAN1 + 2 * DAY, JAN1 + 3 * DAY);
		long spanning = insertTask("spanning", JAN1 - 5 * DAY, JAN1 + 20 * DAY);
		long before = insertTask("before", JAN1 - 9 * DAY, JAN1 - 8 * DAY);
		long after = insertTask("after", JAN1 + 10 * DAY, JAN1 + 11 * DAY);
		long undated = insertTask("undated", 0, 0);
		long dueLater = insertTask("due later", 0, JAN1 + 20 * DAY);
		long dueInside = insertTask("due inside", 0, JAN1 + 4 * DAY);

		Uri.Builder b = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(b, JD_JAN1);
		ContentUris.appendId(b, JD_JAN1 + 6);
		Cursor c = mCr.query(b.build(), new String[] { "_id", "title" }, "deleted=0", null, "_id");
		ArrayList<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) ids.add(c.getLong(0));
		c.close();
		// dueInside has start 0 and ends on JAN1 plus 4 days, yet it is returned like a dated task
		// in the range.
		assertTrue(ids.contains(inside) && ids.contains(spanning) && ids.contains(dueInside));
		assertFalse(ids.contains(before) || ids.contains(after));
		// Undated tasks come only with the "undated in today" options, which are off
		assertFalse(ids.contains(undated) || ids.contains(dueLater));
	}
}
