/*
 * Keeps the notes in the account's note calendar and the server's notes in step, in the same order
 * as folders: upload new notes, send local deletions after the first sync, pull notes changed
 * since the last sync, apply server-side deletions, then push remaining local edits. Network work
 * is batched through the ToodledoNetUtils helpers, whose callbacks return the provider operation
 * to run for each note the server accepted. Converting between local rows and server JSON turns
 * stored line breaks into newlines, shifts dates by the device time-zone offset, and maps folder
 * ids through parent.mFolderIndex, so that index must already hold the folder pairs.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONObject;

public class ModelToodledoNote {

	public static final String FIELD_ID = "id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TEXT = "text";
	public static final String FIELD_ADDED = "added";
	public static final String FIELD_FOLDER = "folder";

	/**
	 * Used both for the modified-note queries and for the lookup cursor fed to the entity
	 * iterator; initFrom reads these column names.
	 */
	public static final String[] PROJECTION_NOTE = new String[] {
		"_id",
		"dirty",
		"_sync_id",
		"title",
		"createdDate",
		"folderId",
		"note"
	};

	String mUid;
	/**
	 * Set only by initFrom; it stays 0 for a note built from server JSON until initFrom is called
	 * on it.
	 */
	long mLocalId;
	public long getLocalId() {
		return mLocalId;
	}

	String mFolderUid;
	String mTitle;
	long mAdded;
	String mText;

	private ModelToodledoNote(ToodledoSyncEngine parent, ContentValues cv) {
		initFrom(parent, cv);
	}

	/**
	 * A missing added date falls back to the current time, and a folder value of "0" becomes null.
	 */
	public ModelToodledoNote(JSONObject update) {
		try {
			mUid = update.getString(FIELD_ID);
			mTitle = update.getString(FIELD_TITLE);
			mText = update.getString(FIELD_TEXT);
			mAdded = UtilsToodledoModel.getDate(update, FIELD_ADDED, System.currentTimeMillis());
			mFolderUid = UtilsToodledoModel.getUid(update, FIELD_FOLDER);
		} catch (Exception e) {}
	}

	/**
	 * When called on a note parsed from the server, every field is replaced by the local values,
	 * so the local version is what gets sent.
	 */
	void initFrom(ToodledoSyncEngine parent, ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		mTitle = cv.getAsString("title");
		mText = cv.getAsString("note");

		// The combined tag and newline is replaced first so it becomes one newline; with the steps
		// swapped, "a<br>\nb" would become "a\n\nb" instead of "a\nb".
		mText = mText.replace("<br>\n", "\n");
		mText = mText.replace("<br>", "\n");


		// The stored date is shifted forward by the device offset before it is sent, and toCV
		// subtracts it again; with a +2 hour offset, stored 0 becomes 7,200,000 ms, which is sent
		// as 7200 seconds.
		long date = cv.getAsLong("createdDate");
		TimeZone tz = TimeZone.getDefault();
		date = date + tz.getOffset(date);
		mAdded = date;

		// A folder id of 0 or one missing from the index leaves mFolderUid null, which setUid
		// writes as "0".
		long folderId = cv.getAsLong("folderId");
		mFolderUid = null;
		if (folderId != 0 && parent.mFolderIndex.containsValue(folderId)) {
			mFolderUid = parent.mFolderIndex.getKeyByValue(folderId);
		}
	}

	/**
	 * Returns null after logging if building the JSON fails; the id is only included for notes
	 * already on the server.
	 */
	public JSONObject toJson()  {
		JSONObject output = new JSONObject();
		try {
			if (!TextUtils.isEmpty(mUid)) {
				output.put(FIELD_ID, mUid);
			}
			output.put(FIELD_TITLE, mTitle);
			output.put(FIELD_TEXT, mText);
			UtilsToodledoModel.setDate(output, FIELD_ADDED, mAdded);
			UtilsToodledoModel.setUid(output, FIELD_FOLDER, mFolderUid);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
			return null;
		}
		return output;
	}

	/**
	 * Marks the row clean and ties it to the given note calendar; folderId becomes 0 when the
	 * folder uid is null or not in the index.
	 */
	ContentValues toCV(ToodledoSyncEngine parent, long noteCalendarId) {
		ContentValues cv = new ContentValues();
    	if (!TextUtils.isEmpty(mUid)) {
    		cv.put("_sync_id", mUid);
    	}
		cv.put("note", mText);
		cv.put("title", mTitle);

		TimeZone tz = TimeZone.getDefault();
		cv.put("createdDate", mAdded - tz.getOffset(mAdded));

		long folderId = 0;
		if (mFolderUid != null && parent.mFolderIndex.containsKey(mFolderUid)) {
			folderId = parent.mFolderIndex.get(mFolderUid);
		}
		cv.put("folderId", folderId);

		cv.put("dirty", 0);

		cv.put("calendar_id", noteCalendarId);

		return cv;
	}

	public static void syncNotes(final ToodledoSyncEngine parent) {
		final ContentResolver resolver = parent.mCtx.getContentResolver();

		boolean isFirstSync = parent.mAccount.mLastServerChange == 0;

		if (true) {
			ArrayList<ModelToodledoNote> notes = new ArrayList<ModelToodledoNote>();
			// Only notes with no sync id are collected here and sent in one addNotes call; dirty
			// notes with an id are left to the final block.
			for (ParcelableEntity entity : SyncUtils.getModifiedNotes(resolver, PROJECTION_NOTE, parent.mAccount.mNoteCalendarId)) {
				ContentValues cv = entity.getEntityValues();
				String syncId = cv.getAsString("_sync_id");
				if (TextUtils.isEmpty(syncId)) {
					notes.add(new ModelToodledoNote(parent, cv));
				}
			}
			// For each note the server accepted, the callback builds an update that stores the new
			// server id and clears the dirty flag.
			ToodledoNetUtils.addNotes(resolver, parent.mAccountInfo, notes, parent.mAccessToken, parent.mErrorContext, new ToodledoNetUtils.ItemAddedHandler() {
				@Override
				public ContentProviderOperation itemAdded(long localId, String syncId) {
					return ContentProviderOperation.newUpdate(
                    		PIContract.PINotes.CONTENT_URI.buildUpon()
                    			.appendQueryParameter("caller_is_syncadapter", "true")
                    			.appendPath(Long.toString(localId))
                    		.build())
                			.withValue("dirty", 0)
                			.withValue("_sync_id", syncId)
                			.build();
				}
			});
		}

		// purge deleted notes
		if (!isFirstSync) {
			// Local deletions are only sent once the account has synced before.
			ArrayList<String> ids = SyncUtils.getDeletedNotes(resolver, parent.mAccount.mNoteCalendarId);
			ToodledoNetUtils.deleteNotes(resolver, parent.mAccountInfo, ids, parent.mAccessToken, parent.mErrorContext, new ToodledoNetUtils.ItemDeletedHandler() {
				@Override
				public ContentProviderOperation itemDeleted(String syncId) {
					// The delete is matched by sync id within this account's note calendar, so a
					// note with the same id in another calendar is not touched.
					return ContentProviderOperation.newDelete(
                			PIContract.PINotes.CONTENT_URI.buildUpon()
                				.appendQueryParameter("caller_is_syncadapter", "true")
                			.build())
    					.withSelection(
    							"_sync_id=? AND calendar_id=" + parent.mAccount.mNoteCalendarId,
    							new String[] { syncId })
        					.build();
				}
			});
		}

		// Pulls only when the server's last note edit is newer than the last sync, and asks only
		// for notes changed since then.
		if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastNoteEdit) {
			ArrayList<ModelToodledoNote> updateList = new ArrayList<ModelToodledoNote>();
			for (ModelToodledoNote note : ToodledoNetUtils.getModifiedNotes(parent.mAccountInfo, parent.mAccount.mLastServerChange, parent.mAccessToken, parent.mErrorContext)) {

				String selection = "_sync_id=? AND calendar_id=" + parent.mAccount.mNoteCalendarId;
				String[] selectionArgs = new String[] { note.mUid };
				Cursor c = resolver.query(
						PIContract.PINotes.CONTENT_URI,
						PROJECTION_NOTE, selection, selectionArgs, null);
				if (c != null) {
					ParcelableEntityIterator iter = PIContract.PINoteEntity.newEntityIterator(c, null);
					// Stays 0 when no local note has this sync id, which leads to an insert after
					// the iterator is closed.
					long localEventId = 0;

					if (iter.hasNext()) {
						ContentValues cv = iter.next().getEntityValues();
						localEventId = cv.getAsLong("_id");
						// A dirty local note wins: its local values are loaded into the server
						// object and queued for editNotes; a clean row is overwritten with the
						// server version.
						boolean isDirty = cv.getAsInteger("dirty") != 0;
						if (isDirty) {
							note.initFrom(parent, cv);
							updateList.add(note);
						} else {
							resolver.update(
                    				PIContract.PINotes.CONTENT_URI.buildUpon()
                    					.appendQueryParameter("caller_is_syncadapter", "true")
                    					.appendPath("" + localEventId)
                    				.build(),
									note.toCV(parent, parent.mAccount.mNoteCalendarId),
									null, null);
						}
					}
					iter.close();

					if (localEventId == 0) {
						resolver.insert(PIContract.PINotes.CONTENT_URI, note.toCV(parent, parent.mAccount.mNoteCalendarId));
					}
				}
			}

			// Sends the conflicting local versions, and the callback clears the dirty flag for
			// each note the server accepted.
			ToodledoNetUtils.editNotes(resolver, parent.mAccountInfo, updateList, parent.mAccessToken, parent.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
				@Override
				public ContentProviderOperation itemEdited(long localId) {
					return ContentProviderOperation.newUpdate(
                    		PIContract.PINotes.CONTENT_URI.buildUpon()
                    			.appendQueryParameter("caller_is_syncadapter", "true")
                    			.appendPath("" + localId)
                    		.build())
                			.withValue("dirty", 0)
                			.build();
				}
			});
		}

		// Server-side deletions since the last sync are applied locally in one batch, skipped on
		// the first sync and when no newer deletion is reported.
		if (!isFirstSync && parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastNoteDelete) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (String id : ToodledoNetUtils.getDeletedNotes(parent.mAccountInfo, parent.mAccount.mLastServerChange, parent.mAccessToken, parent.mErrorContext)) {
				ops.add(ContentProviderOperation.newDelete(
						PIContract.PINotes.CONTENT_URI.buildUpon()
		                	.appendQueryParameter("caller_is_syncadapter", "true")
		                	.build())
		                .withSelection(
		                		"_sync_id=? AND calendar_id=" + parent.mAccount.mNoteCalendarId,
		                		new String[] { id })
		        		.build());
			}

			// If the batch throws, the error is only logged and the rows stay until the next sync.
			if (ops.size() != 0) {
				try {
					resolver.applyBatch("net.ixsaza.informant.data", ops);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}

		{
			// Dirty notes that already have a server id are pushed as edits; notes whose upload
			// failed still lack an id and are skipped.
			ArrayList<ParcelableEntity> notes = SyncUtils.getModifiedNotes(resolver, PROJECTION_NOTE, parent.mAccount.mNoteCalendarId);
			if (notes.size() != 0) {
				ArrayList<ModelToodledoNote> updateList = new ArrayList<ModelToodledoNote>();
				for (ParcelableEntity entity : notes) {
					ModelToodledoNote note = new ModelToodledoNote(parent, entity.getEntityValues());
					if (!TextUtils.isEmpty(note.mUid)) {
						updateList.add(note);
					}
				}
				ToodledoNetUtils.editNotes(resolver, parent.mAccountInfo, updateList, parent.mAccessToken, parent.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
					@Override
					public ContentProviderOperation itemEdited(long localId) {
						return ContentProviderOperation.newUpdate(
                        		PIContract.PINotes.CONTENT_URI.buildUpon()
                        			.appendQueryParameter("caller_is_syncadapter", "true")
                        			.appendPath("" + localId)
                        		.build())
                    			.withValue("dirty", 0)
                    			.build();
					}
				});
			}
		}
	}
}
