package net.ixsaza.pi3.sync.net.evernote;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3.sync.net.evernote.model.ModelEvernoteNote;
import net.ixsaza.pi3.sync.net.evernote.model.ModelEvernoteTag;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Handle all synchronizations relating to Evernote. The account's mPassword is the auth token and
 * mLastServerChange the update count (USN) of the note store up to which the device is in step.
 */
public class EvernoteSyncEngine extends BaseSyncEngine {

	private static final int CHUNK_SIZE = 100;

	// Indices used in synchronizing with server
	public BiMap<String, Long> mFolderIndex;
	public BiMap<String, Long> mTagIndex;

	// Guids of the notebooks the account syncs
	private HashSet<String> mNotebooks;
	// Set by a pass that sent changes to the server
	private boolean mPushed;

	public EvernoteSyncEngine(Context ctx) {
		super(ctx);
	}

	@Override
	public void syncAccount(SyncAccount a) {
		// Don't run the same account twice concurrently
		if (isSyncing(a.mId))
			return;
		super.syncAccount(a);
		startSync(a.mId);

		try {
			reportProgress(R.string.message_sync_authenticating, -1, -1);
			long currentSync = System.currentTimeMillis();
			NoteStore.Client client = PI.getEvernoteSession(mCtx).getClientFactory().createNoteStoreClient().getClient();
			String token = a.mPassword;
			SyncState state = client.getSyncState(token);

			mNotebooks = new HashSet<String>();
			JSONArray notebooks = a.mExtraParams.optJSONArray("notebooks");
			if (notebooks != null) {
				for (int i = 0; i < notebooks.length(); ++i)
					mNotebooks.add(notebooks.getString(i));
			}

			// Notebooks become folders; a notebook chosen since the last sync needs all its notes
			reportProgress(R.string.message_sync_folders, -1, -1);
			boolean newNotebooks = syncNotebooks(client, token);
			mFolderIndex = SyncUtils.buildFolderIndex(mCtx.getContentResolver(), a.mId);

			boolean slowSync = a.mLastServerChange == 0 || newNotebooks || state.getFullSyncBefore() > a.mLastSync;
			int usn = sync(client, token, slowSync ? 0 : (int) a.mLastServerChange, true, slowSync);
			a.mLastServerChange = usn;
			// Changes sent to the server raised its update count: take them back in, so that the
			// next sync only gets what others changed
			if (mPushed)
				a.mLastServerChange = sync(client, token, usn, false, false);

			// Save the current timestamp for next sync
			a.mLastSync = currentSync;
			SyncPrefs.getInstance(mCtx).updateAccount(a);
		} catch (Exception e) {
			Log.e("PIA3", "Evernote sync exception", e);

			// Forward error to user
			mCtx.sendBroadcast(new Intent(SyncService.ACTION_SHOW_ERROR)
					.putExtra("stringResource", R.string.error_evernote_sync));
		} finally {
			reportFinish();
			endSync(a.mId);
		}
	}

	/**
	 * Reads the sync chunks after the given update count, then syncs tags and notes with them;
	 * returns the update count reached.
	 */
	private int sync(NoteStore.Client client, String token, int afterUSN, boolean push, boolean slowSync) throws Exception {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		LinkedHashSet<String> expungedTags = new LinkedHashSet<String>();
		LinkedHashSet<String> changedNotes = new LinkedHashSet<String>();
		LinkedHashSet<String> deletedNotes = new LinkedHashSet<String>();

		int usn = afterUSN;
		int updateCount = client.getSyncState(token).getUpdateCount();
		while (usn < updateCount) {
			SyncChunk chunk = client.getSyncChunk(token, usn, CHUNK_SIZE, slowSync);
			if (chunk.isSetTags())
				tags.addAll(chunk.getTags());
			if (chunk.isSetExpungedTags())
				expungedTags.addAll(chunk.getExpungedTags());
			if (chunk.isSetNotes()) {
				for (Note note : chunk.getNotes()) {
					// Notes of notebooks not synced, or moved out of them, or in the trash, go
					// from the device
					if (note.isActive() && mNotebooks.contains(note.getNotebookGuid())) {
						deletedNotes.remove(note.getGuid());
						changedNotes.add(note.getGuid());
					} else {
						changedNotes.remove(note.getGuid());
						deletedNotes.add(note.getGuid());
					}
				}
			}
			if (chunk.isSetExpungedNotes()) {
				for (String guid : chunk.getExpungedNotes()) {
					changedNotes.remove(guid);
					deletedNotes.add(guid);
				}
			}
			updateCount = chunk.getUpdateCount();
			if (!chunk.isSetChunkHighUSN())
				break;
			usn = chunk.getChunkHighUSN();
		}
		usn = Math.max(usn, updateCount);

		ContentResolver resolver = mCtx.getContentResolver();
		boolean updated = false;
		if (mAccount.mExtraParams.optBoolean("syncTags", true)) {
			reportProgress(R.string.message_sync_tags, -1, -1);
			updated |= ModelEvernoteTag.syncTags(this, client, tags, new ArrayList<String>(expungedTags));
		}
		// Built after the tags pass so it holds the tags that pass inserted
		mTagIndex = SyncUtils.buildIndexAndCloseCursor(resolver.query(
				PIContract.PITags.CONTENT_URI.buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
						.appendQueryParameter("account_id", "" + mAccount.mId).build(),
				new String[] { "tag_title", "_id" }, null, null, null));

		reportProgress(R.string.message_sync_notes, -1, -1);
		updated |= ModelEvernoteNote.syncNotes(this, client, new ArrayList<String>(changedNotes),
				new ArrayList<String>(deletedNotes), push, slowSync);
		mPushed = push && updated;
		return usn;
	}

	/**
	 * Keeps one folder for each synced notebook but the default one, whose notes are in folder 0.
	 * Folders of notebooks no longer synced go, with their notes. Returns true if a notebook got
	 * its folder now.
	 */
	private boolean syncNotebooks(NoteStore.Client client, String token) throws Exception {
		ContentResolver resolver = mCtx.getContentResolver();
		Uri folders = PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		Uri notes = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		BiMap<String, Long> index = SyncUtils.buildFolderIndex(resolver, mAccount.mId);
		String defaultNotebook = mAccount.mExtraParams.optString("defaultNotebook", null);

		boolean added = false;
		HashSet<String> kept = new HashSet<String>();
		for (Notebook notebook : client.listNotebooks(token)) {
			String guid = notebook.getGuid();
			if (!mNotebooks.contains(guid) || guid.equals(defaultNotebook))
				continue;
			kept.add(guid);
			ContentValues values = new ContentValues();
			values.put("folder_title", notebook.getName());
			values.put("dirty", 0);
			if (index.containsKey(guid)) {
				resolver.update(ContentUris.withAppendedId(folders, index.get(guid)), values, null, null);
			} else {
				values.put("_sync_id", guid);
				values.put("folder_account_id", mAccount.mId);
				values.put("createdDate", System.currentTimeMillis());
				resolver.insert(folders, values);
				added = true;
			}
		}
		for (String guid : index.keySet()) {
			if (kept.contains(guid))
				continue;
			long folderId = index.get(guid);
			resolver.delete(notes, "calendar_id=? AND folderId=?",
					new String[] { String.valueOf(mAccount.mNoteCalendarId), String.valueOf(folderId) });
			resolver.delete(ContentUris.withAppendedId(folders, folderId), null, null);
		}
		return added;
	}
}
