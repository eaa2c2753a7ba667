/*
 * Runs EvernoteSyncEngine against a local NoteStoreServer stub. Setup signs the app's Evernote
 * session in with a new user's token and keeps a second NoteStore client that plays another
 * Evernote client, plus three notebooks. Each test builds an account row, creates notes on either
 * side and calls sync. It then compares the provider's notes, folders, tags and attachments with
 * what the stub holds. sync re-reads the account from SyncPrefs every time, so the sync point the
 * engine stored on one run carries into the next.
 */
package net.ixsaza.pi3.sync.net.evernote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.evernote.NoteStoreServer;

/**
 * Syncing an Evernote account through the engine against the replacement note store.
 */
@RunWith(PIRunner.class)
public class EvernoteSyncEngineTest {
	/**
	 * Header put before every note's en-note body on the server; sent notes must match it exactly,
	 * as the first test asserts.
	 */
	static final String ENML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">";

	NoteStoreServer mServer;
	String mToken;
	NoteStore.Client mClient;
	Context mCtx;
	ContentResolver mCr;
	String mDefault;
	String mWork;
	String mHome;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mServer = NoteStoreServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit()
				.putString(EvernoteSession.PREF_SERVICE_URL, mServer.getUrl()).commit();
		// The returned token is both the session's sign-in and, in addAccount, the account's
		// password.
		mToken = mServer.addUser("ann");
		PI.getEvernoteSession(mCtx).completeSignInForTest(mToken);
		mClient = PI.getEvernoteSession(mCtx).getClientFactory().createNoteStoreClient().getClient();
		// The first notebook listed for a new user is taken as the default; it is read before Work
		// and Home exist, so it is the only one.
		mDefault = mClient.listNotebooks(mToken).get(0).getGuid();
		mWork = notebook("Work");
		mHome = notebook("Home");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	String notebook(String name) throws Exception {
		Notebook notebook = new Notebook();
		notebook.setName(name);
		return mClient.createNotebook(mToken, notebook).getGuid();
	}

	/** A note made on the server by another client. */
	Note serverNote(String notebook, String title, String body, Resource... resources) throws Exception {
		// Each server note carries the tag "urgent", which is why the tag tests find that tag on
		// the server.
		Note note = new Note();
		note.setTitle(title);
		note.setContent(ENML + "<en-note>" + body + "</en-note>");
		note.setNotebookGuid(notebook);
		note.setTagNames(Arrays.asList("urgent"));
		// Resources are set only when some are given, so plain notes have no resource list.
		if (resources.length > 0)
			note.setResources(new ArrayList<Resource>(Arrays.asList(resources)));
		return mClient.createNote(mToken, note);
	}

	static Resource resource(String mime, byte[] body) {
		Resource resource = new Resource();
		resource.setMime(mime);
		Data data = new Data();
		data.setBody(body);
		resource.setData(data);
		return resource;
	}

	/** The account as adding it leaves it (EvernoteAuth): a note calendar and the chosen notebooks. */
	SyncAccount addAccount(boolean syncTags, String... notebooks) throws Exception {
		ContentValues values = new ContentValues();
		values.put("calendar_displayName", "Evernote");
		values.put("calendar_color", -8732350);
		values.put("owner_account", "ann");
		values.put("_sync_id", UUID.randomUUID().toString());
		values.put("item_type", 1);
		values.put("account_type", 5);
		long calendarId = ContentUris.parseId(mCr.insert(PIContract.PICalendars.CONTENT_URI, values));
		SyncAccount account = new SyncAccount(6, 0L, calendarId);
		account.mUsername = "ann";
		account.mPassword = mToken;
		account.mExtraParams.put("notebooks", new JSONArray(Arrays.asList(notebooks)));
		account.mExtraParams.put("defaultNotebook", mDefault);
		account.mExtraParams.put("syncTags", syncTags);
		SyncPrefs.getInstance(mCtx).addAccount(account);
		return account;
	}

	long localNote(SyncAccount account, String title, String body) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", account.mNoteCalendarId);
		values.put("title", title);
		values.put("note", body);
		// modifiedDate is set to now when the row is created.
		values.put("modifiedDate", System.currentTimeMillis());
		return ContentUris.parseId(mCr.insert(PIContract.PINotes.CONTENT_URI, values));
	}

	/**
	 * Each call inserts a new tag row and links it to the note through PINotesTags.
	 */
	void tagLocalNote(long noteId, String tag) {
		ContentValues values = new ContentValues();
		values.put("tag_title", tag);
		long tagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, values));
		values = new ContentValues();
		values.put("tag_id", tagId);
		values.put("note_id", noteId);
		mCr.insert(PIContract.PINotesTags.CONTENT_URI, values);
	}

	void sync(SyncAccount account) {
		// Passes the stored account, not the test's copy, so values the engine saved earlier (such
		// as mLastServerChange) are used.
		new EvernoteSyncEngine(mCtx).syncAccount(SyncPrefs.getInstance(mCtx).getAccount(account.mId));
	}

	/** _sync_id -> { title, note, folderId } of the account's notes. */
	List<String[]> localNotes(SyncAccount account) {
		// Index 4 holds the row's _id; rows are sorted by title, which is what makes the get(n)
		// indexes in the tests stable.
		ArrayList<String[]> notes = new ArrayList<String[]>();
		Cursor c = mCr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_sync_id", "title", "note", "folderId", "_id" },
				"calendar_id=?", new String[] { String.valueOf(account.mNoteCalendarId) }, "title");
		while (c.moveToNext())
			notes.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) });
		c.close();
		return notes;
	}

	String folderTitle(long folderId) {
		Cursor c = mCr.query(PIContract.PIFolders.CONTENT_URI, new String[] { "folder_title" }, "_id=?",
				new String[] { String.valueOf(folderId) }, null);
		// Null when no folder has that id.
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}

	/**
	 * Reads tag titles straight from PINotesTags by note id.
	 */
	List<String> noteTags(String noteId) {
		ArrayList<String> tags = new ArrayList<String>();
		Cursor c = mCr.query(PIContract.PINotesTags.CONTENT_URI, new String[] { "tag_title" }, "note_id=?",
				new String[] { noteId }, null);
		while (c.moveToNext())
			tags.add(c.getString(0));
		c.close();
		return tags;
	}

	@Test
	public void firstSyncBringsNotesOfChosenNotebooksWithAttachmentsAndSendsLocalOnes() throws Exception {
		byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		byte[] pdf = "%PDF-1.4 x".getBytes("UTF-8");
		serverNote(mDefault, "A shopping", "Milk<br/>Eggs", resource("image/png", png),
				resource("application/pdf", pdf), resource("audio/wav", new byte[] { 1 }));
		serverNote(mWork, "B report", "Due Friday");
		serverNote(mHome, "C private", "Not synced");
		// Only the default and Work notebooks are chosen, so the Home note "C private" must not
		// arrive.
		SyncAccount account = addAccount(true, mDefault, mWork);
		// The spaces around the title are gone on the server, where the note is titled "Local
		// idea".
		long local = localNote(account, " Local idea ", "<div>Try this</div>");
		tagLocalNote(local, "ideas");

		sync(account);

		List<String[]> notes = localNotes(account);
		// Three rows: "A shopping" and "B report" from the server, plus the local note.
		assertEquals(3, notes.size());
		assertEquals("A shopping", notes.get(0)[1]);
		// The server body "Milk<br/>Eggs" arrives wrapped in a div, while the local "<div>Try
		// this</div>" goes up unwrapped.
		assertEquals("<div>Milk<br/>Eggs</div>", notes.get(0)[2]);
		// A note of the default notebook gets folderId 0; the Work note gets a folder titled Work.
		assertEquals("0", notes.get(0)[3]);
		assertEquals(Arrays.asList("urgent"), noteTags(notes.get(0)[4]));
		assertEquals("B report", notes.get(1)[1]);
		assertEquals("Work", folderTitle(Long.parseLong(notes.get(1)[3])));

		// the image and the PDF became attachments of the note, the sound did not
		Cursor c = mCr.query(PIContract.PIAttachments.CONTENT_URI, new String[] { "type", "data_uri", "seq" },
				"parent_id=? AND parent_type=1", new String[] { notes.get(0)[4] }, "seq");
		// Two attachments, ordered by seq: the PNG with type 1, then the PDF with type 100.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertArrayEquals(png, read(Uri.parse(c.getString(1))));
		c.moveToNext();
		assertEquals(100, c.getInt(0));
		assertArrayEquals(pdf, read(Uri.parse(c.getString(1))));
		c.close();

		// the local note went to the default notebook with its tag and no reminder
		String guid = notes.get(2)[0];
		assertNotNull(guid);
		Note sent = mClient.getNote(mToken, guid, true, false, false, false);
		assertEquals("Local idea", sent.getTitle());
		assertEquals(ENML + "<en-note>Try this</en-note>", sent.getContent());
		assertEquals(mDefault, sent.getNotebookGuid());
		assertEquals(Arrays.asList("ideas"), mClient.getNoteTagNames(mToken, guid));
		assertFalse(sent.getAttributes().isSetReminderOrder());
		assertFalse(sent.getAttributes().isSetReminderTime());
		// After the sync the stored sync point equals the server's update count.
		assertEquals(mClient.getSyncState(mToken).getUpdateCount(),
				SyncPrefs.getInstance(mCtx).getAccount(account.mId).mLastServerChange);
	}

	@Test
	public void laterSyncCarriesEditsAndDeletionsBothWays() throws Exception {
		Note kept = serverNote(mDefault, "Kept", "one");
		Note gone = serverNote(mDefault, "Gone", "two");
		SyncAccount account = addAccount(true, mDefault);
		long local = localNote(account, "Mine", "mine");
		sync(account);
		// Titles sort as Gone, Kept, Mine, so index 2 is the local note, now holding its server
		// guid.
		String mine = localNotes(account).get(2)[0];

		// another client edits one note and trashes the other; the device edits and deletes too
		Note edit = mClient.getNote(mToken, kept.getGuid(), true, false, false, false);
		edit.setTitle("Kept (edited)");
		mClient.updateNote(mToken, edit);
		mClient.deleteNote(mToken, gone.getGuid());
		ContentValues values = new ContentValues();
		values.put("title", "Mine (edited)");
		mCr.update(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, local), values, null, null);
		localNote(account, "New", "new");
		sync(account);

		List<String[]> notes = localNotes(account);
		// Three rows, sorted: "Kept (edited)", "Mine (edited)" and "New"; "Gone" was removed
		// locally after being deleted on the server.
		assertEquals(3, notes.size());
		assertEquals("Kept (edited)", notes.get(0)[1]);
		assertEquals("Mine (edited)", mClient.getNote(mToken, mine, false, false, false, false).getTitle());
		assertEquals("New", mClient.getNote(mToken, notes.get(2)[0], false, false, false, false).getTitle());

		mCr.delete(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, local), null, null);
		sync(account);
		// Deleting the row locally leaves the server note inactive rather than gone.
		assertFalse(mClient.getNote(mToken, mine, false, false, false, false).isActive());
		assertEquals(2, localNotes(account).size());
	}

	@Test
	public void tagsSyncBothWays() throws Exception {
		serverNote(mDefault, "Tagged", "x");
		Tag later = new Tag();
		later.setName("later");
		// A tag on no note; the update at the check below returning 1 proves the first sync
		// brought it down.
		mClient.createTag(mToken, later);
		SyncAccount account = addAccount(true, mDefault);
		sync(account);

		// another client renames one tag, the device the other
		Tag urgent = mClient.listTags(mToken).get(0);
		urgent.setName("now");
		mClient.updateTag(mToken, urgent);
		ContentValues values = new ContentValues();
		values.put("tag_title", "someday");
		assertEquals(1, mCr.update(PIContract.PITags.CONTENT_URI, values, "tag_title=?", new String[] { "later" }));
		sync(account);

		assertEquals(Arrays.asList("now", "someday"), Arrays.asList(mClient.listTags(mToken).get(0).getName(),
				mClient.listTags(mToken).get(1).getName()));
		// The rename made on the server reaches the local note's tag.
		assertEquals(Arrays.asList("now"), noteTags(localNotes(account).get(0)[4]));
	}

	@Test
	public void tagsStayOnTheDeviceWhenNotChosen() throws Exception {
		serverNote(mDefault, "Tagged", "x");
		SyncAccount account = addAccount(false, mDefault);
		tagLocalNote(localNote(account, "Plain", "y"), "private");
		sync(account);

		// Sorted by title, index 0 is the local "Plain" note and index 1 the downloaded "Tagged"
		// note.
		List<String[]> notes = localNotes(account);
		// With syncTags false, the local tag "private" never reaches the server and the note goes
		// up without tags.
		assertEquals(1, mClient.listTags(mToken).size());
		assertFalse(mClient.getNote(mToken, notes.get(0)[0], false, false, false, false).isSetTagGuids());
		assertTrue(noteTags(notes.get(1)[4]).isEmpty());
	}

	@Test
	public void changingTheNotebooksOfAnAccount() throws Exception {
		Note work = serverNote(mWork, "Work note", "w");
		serverNote(mHome, "Home note", "h");
		SyncAccount account = addAccount(true, mDefault, mWork);
		sync(account);
		assertEquals("Work note", localNotes(account).get(0)[1]);

		account.mExtraParams.put("notebooks", new JSONArray(Arrays.asList(mDefault, mHome)));
		// Swaps Work for Home in the stored extras before the next sync.
		SyncPrefs.getInstance(mCtx).updateAccountExtras(account);
		sync(account);

		List<String[]> notes = localNotes(account);
		// One row: the default notebook has no notes, Work's note left and Home's note arrived in
		// a Home folder.
		assertEquals(1, notes.size());
		assertEquals("Home note", notes.get(0)[1]);
		assertEquals("Home", folderTitle(Long.parseLong(notes.get(0)[3])));
		// the Work notebook's note left the device only
		assertTrue(mClient.getNote(mToken, work.getGuid(), false, false, false, false).isActive());
	}

	@Test
	public void refusedTokenReportsAndKeepsTheSyncPoint() throws Exception {
		SyncAccount account = addAccount(true, mDefault);
		// A token the stub refuses, stored with updateAccount so sync reads it.
		account.mPassword = "revoked";
		SyncPrefs.getInstance(mCtx).updateAccount(account);
		serverNote(mDefault, "Some", "s");
		sync(account);

		assertEquals(0, localNotes(account).size());
		// Nothing comes down and the sync point stays 0.
		assertEquals(0, SyncPrefs.getInstance(mCtx).getAccount(account.mId).mLastServerChange);
		Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> SyncService.ACTION_SHOW_ERROR.equals(i.getAction())).findFirst().get();
		assertEquals(R.string.error_evernote_sync, error.getIntExtra("stringResource", 0));
	}

	byte[] read(Uri uri) throws Exception {
		InputStream in = mCr.openInputStream(uri);
		// One read into a 64-byte buffer, copied down to the count it returned; the test bodies
		// are 7 and 10 bytes.
		byte[] bytes = new byte[64];
		int n = in.read(bytes);
		in.close();
		return Arrays.copyOf(bytes, n);
	}
}
