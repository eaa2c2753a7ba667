/*
 * Syncs the notes of the account's note calendar with the server, for plain notes and, through the
 * same code with voice set, for voice notes. syncNotes(engine, voice) first applies server
 * deletions and writes downloaded notes with saveToDevice and saveTagsToDevice. It then reads
 * dirty and deleted rows back with loadFromDevice and uploads them. Folder and tag links are
 * translated between row ids and server uids through the engine's mFolderIndex and mTagIndex, so
 * those indexes must be filled first. The voiceNote column written for a row comes from
 * isVoiceNote, which this class answers with false.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * A note of the account's note calendar. Voice notes (ModelPIOVoiceNote) are notes with voiceNote
 * set, kept by the server as a record type of their own; their recording travels as an
 * attachment.
 */
public class ModelPIONote extends BasePIOModel {
	public static final String JSON_CALENDAR = "cal";
	public static final String JSON_TITLE = "title";
	public static final String JSON_NOTE = "note";
	public static final String JSON_FOLDER = "project";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_STARRED = "flagged";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_ICON = "icon";
	public static final String JSON_CREATED_DATE = "createdDate";
	public static final String JSON_PIN_DATE = "pinDate";
	public static final String JSON_DATE_COMPLETED = "compDate";

	String mCalendarUid;
	String mTitle;
	String mNote;
	String mFolderUid;
	PIJSONArray mTags;
	boolean mStarred;
	int mSensitivity;
	String mIcon;
	long mCreatedDate;
	long mPinDate;
	long mDateCompleted;

	/**
	 * Columns read for dirty notes in the upload pass; voiceNote is read, but the kind of each
	 * uploaded note comes from the class syncNotes creates for it.
	 */
	public static final String[] PROJECTION_NOTE = { "_id", "_sync_id", "calendar_id", "title", "note", "folderId", "starred",
			"sensitivity", "note_icon", "createdDate", "pinDate", "completedDate", "voiceNote" };

	public ModelPIONote() {
	}

	public ModelPIONote(PIJSONObject json) {
		super(json);
		try {
			if (json.has(JSON_CALENDAR))
				mCalendarUid = json.getString(JSON_CALENDAR);
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_NOTE))
				mNote = json.getString(JSON_NOTE);
			if (json.has(JSON_FOLDER))
				mFolderUid = json.getString(JSON_FOLDER);
			if (json.has(JSON_TAGS))
				mTags = json.getJSONArray(JSON_TAGS);
			if (json.has(JSON_STARRED))
				mStarred = json.getInt(JSON_STARRED) == 1;
			if (json.has(JSON_SENSITIVITY))
				mSensitivity = json.getInt(JSON_SENSITIVITY);
			if (json.has(JSON_ICON))
				mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));
			if (json.has(JSON_CREATED_DATE))
				mCreatedDate = PIOUtils.stringToDate(json.getString(JSON_CREATED_DATE));
			if (json.has(JSON_PIN_DATE))
				mPinDate = PIOUtils.stringToDate(json.getString(JSON_PIN_DATE));
			if (json.has(JSON_DATE_COMPLETED))
				mDateCompleted = PIOUtils.stringToDate(json.getString(JSON_DATE_COMPLETED));
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			json.put(JSON_CALENDAR, mCalendarUid);
			// An empty or null title is sent as "..."; only the JSON gets the placeholder, and
			// mTitle keeps its value.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_NOTE, mNote);
			json.put(JSON_FOLDER, mFolderUid);
			json.put(JSON_TAGS, mTags);
			json.put(JSON_STARRED, mStarred ? 1 : 0);
			json.put(JSON_SENSITIVITY, mSensitivity);
			json.put(JSON_ICON, mIcon);
			json.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate));
			json.put(JSON_PIN_DATE, PIOUtils.dateToString(mPinDate));
			json.put(JSON_DATE_COMPLETED, PIOUtils.dateToString(mDateCompleted));
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		return json;
	}

	@Override
	public String getLogName() {
		return mTitle;
	}

	@Override
	public String getLogType() {
		return "note";
	}

	/**
	 * saveToDevice writes this into the voiceNote column, so a subclass that returns true makes
	 * its rows voice notes.
	 */
	boolean isVoiceNote() {
		return false;
	}

	/**
	 * Server uid -> row id of the notes (voice notes included) of the internal note calendar.
	 */
	public static BiMap<String, Long> buildNoteIndex(ContentResolver cr) {
		// The calendar is found by its fixed sync id here, rather than by the account's
		// mNoteCalendarId that syncNotes uses.
		long cal = PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalNotesCalendarUID");
		return SyncUtils.buildIndexAndCloseCursor(cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_sync_id", "_id" },
				"calendar_id=" + cal, null, null));
	}

	static Uri syncUri() {
		return PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	static PIONetUtils.ContentProviderOperationCreator msUpdater = syncRowUpdater(syncUri());

	/**
	 * True when the note has no server uid yet (it then gets one).
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		// A note without a _sync_id was never uploaded: it gets a new PIA_ uid and counts as an
		// addition.
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();
		// Notes always go up under the fixed internal calendar uid, whatever calendar_id the row
		// has.
		mCalendarUid = "InternalNotesCalendarUID";
		mTitle = cv.getAsString("title");
		mNote = cv.getAsString("note");
		long folderId = cv.getAsLong("folderId");
		// folderId 0 means no folder, and a folder missing from mFolderIndex also gives a null
		// folder uid.
		mFolderUid = folderId != 0 && engine.mFolderIndex.containsValue(folderId) ? engine.mFolderIndex.getKeyByValue(folderId) : null;
		mStarred = cv.getAsInteger("starred") == 1;
		mSensitivity = sensitivityDeviceToServer(cv.getAsInteger("sensitivity"));
		mIcon = cv.getAsString("note_icon");
		mCreatedDate = cv.getAsLong("createdDate");
		mPinDate = cv.getAsLong("pinDate");
		mDateCompleted = cv.getAsLong("completedDate");

		// Tags come from the link table, not the note row: each linked tag id that mTagIndex knows
		// is mapped back to its uid, unknown ones are dropped, and mTags stays null when none is
		// left.
		mTags = null;
		Cursor c = engine.mCtx.getContentResolver().query(PIContract.PINotesTags.CONTENT_URI, new String[] { "tag_id" }, "note_id=" + mLocalId, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				long tagId = c.getLong(0);
				if (engine.mTagIndex.containsValue(tagId)) {
					if (mTags == null)
						mTags = new PIJSONArray();
					mTags.put(engine.mTagIndex.getKeyByValue(tagId));
				}
			}
			c.close();
		}
		return isNew;
	}

	/**
	 * Server state for a device row; dirty 0 so that it does not go back up.
	 */
	public void saveToDevice(PIOSyncEngine engine, ContentValues cv) {
		cv.put("_sync_id", mUid);
		cv.put("dirty", 0);
		cv.put("title", mTitle);
		cv.put("note", mNote);
		// A folder uid unknown to mFolderIndex, or no uid at all, stores folderId 0, the value
		// loadFromDevice reads as no folder.
		cv.put("folderId", !TextUtils.isEmpty(mFolderUid) && engine.mFolderIndex.containsKey(mFolderUid) ? engine.mFolderIndex.get(mFolderUid) : 0);
		cv.put("starred", mStarred ? 1 : 0);
		cv.put("sensitivity", sensitivityServerToDevice(mSensitivity));
		cv.put("note_icon", mIcon);
		// createdDate is left out when the server sent none, so an update keeps the row's existing
		// value instead of writing 0.
		if (mCreatedDate != 0)
			cv.put("createdDate", mCreatedDate);
		cv.put("pinDate", mPinDate);
		cv.put("completedDate", mDateCompleted);
		// Tags are not written here; syncNotes calls saveTagsToDevice once it knows the row id.
		cv.put("voiceNote", isVoiceNote() ? 1 : 0);
	}

	/**
	 * Adds and removes tag links so that the note has the server's tags (those in mTagIndex).
	 */
	void saveTagsToDevice(PIOSyncEngine engine, long noteId, HashMap<Long, ArrayList<Long>> index) {
		// Server tag uids are turned into tag row ids, and uids missing from mTagIndex are
		// dropped.
		ArrayList<Long> newTags = new ArrayList<Long>();
		if (mTags != null) {
			for (int i = 0; i < mTags.length(); i++) {
				try {
					String uid = mTags.getString(i);
					if (engine.mTagIndex.containsKey(uid))
						newTags.add(engine.mTagIndex.get(uid));
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}
		// index holds the links as they were before this download (note row id to tag ids), and
		// the difference against newTags gives the operations; for example old [3, 5] and new [5,
		// 7] insert a link to 7, delete the one to 3 and leave 5 untouched.
		ArrayList<Long> oldTags = index.containsKey(noteId) ? index.get(noteId) : new ArrayList<Long>();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (long tagId : newTags) {
			if (!oldTags.contains(tagId))
				ops.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValue("note_id", noteId).withValue("tag_id", tagId).build());
		}
		for (long tagId : oldTags) {
			if (!newTags.contains(tagId))
				ops.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
						.withSelection("note_id=? AND tag_id=?", new String[] { "" + noteId, "" + tagId }).build());
		}
		try {
			// All link changes go in one batch; nothing is applied when the two lists already
			// match, and a failing batch is only logged.
			if (ops.size() != 0)
				engine.mCtx.getContentResolver().applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	public static void syncNotes(PIOSyncEngine engine) {
		syncNotes(engine, false);
	}

	/**
	 * Notes (or voice notes) changed on the server come down first, then the device's changed and
	 * deleted ones go up. The first sync exchanges no deletions.
	 */
	static void syncNotes(PIOSyncEngine engine, boolean voice) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		long cal = engine.mAccount.mNoteCalendarId;
		// An account without a note calendar has nothing to sync.
		if (cal == 0)
			return;
		boolean initialSync = engine.mAccount.mLastServerChange == 0;
		long since = engine.mAccount.mLastServerChange;

		ArrayList<? extends ModelPIONote> serverNotes = voice
				? PIONetUtils.getVoiceNotes(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext)
				: PIONetUtils.getNotes(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
		if (!initialSync) {
			ArrayList<String> deleted = voice
					? PIONetUtils.getDeletedVoiceNotes(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext)
					: PIONetUtils.getDeletedNotes(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
			engine.endSession(deleted);
			// Server deletions are limited to this account's note calendar.
			for (String uid : deleted)
				cr.delete(syncUri(), "_sync_id=? AND calendar_id=?", new String[] { uid, "" + cal });
		}
		engine.endSession(serverNotes);

		// Built once before the loop, so each note's tag diff is made against the links as they
		// were at this point; a newly inserted note has no entry and gets all its tags inserted.
		HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(cr, PIContract.PINotesTags.CONTENT_URI, "note_id", "tag_id", null);
		for (ModelPIONote note : serverNotes) {
			long id = 0;
			Cursor c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "_sync_id=? AND calendar_id=?",
					new String[] { note.getUid(), "" + cal }, null);
			if (c != null) {
				if (c.moveToFirst())
					id = c.getLong(0);
				c.close();
			}
			// This runs only when the uid is unknown and the server note has a title; the match
			// also needs the same calendar and the same kind (voiceNote 1 or 0), so a plain note
			// never takes over a voice note's row.
			if (id == 0 && note.mTitle != null) {
				// a note not yet sent with the same title and kind is taken as this one
				c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "_sync_id IS NULL AND title=? AND calendar_id=? AND voiceNote=?",
						new String[] { note.mTitle, "" + cal, voice ? "1" : "0" }, null);
				if (c != null) {
					if (c.moveToFirst())
						id = c.getLong(0);
					c.close();
				}
			}
			ContentValues cv = new ContentValues();
			note.saveToDevice(engine, cv);
			// calendar_id is set here, not in saveToDevice, so the row always lands in the
			// account's note calendar.
			cv.put("calendar_id", cal);
			if (id == 0) {
				// The new row id is parsed from the returned URI so that tags can be linked; when
				// insert returns null the id stays 0 and tags are skipped.
				Uri uri = cr.insert(syncUri(), cv);
				if (uri != null)
					id = Long.parseLong(uri.getLastPathSegment());
			} else
				cr.update(syncUri().buildUpon().appendPath("" + id).build(), cv, null, null);
			if (id != 0)
				note.saveTagsToDevice(engine, id, tagIndex);
		}

		engine.startSession();
		ArrayList<ModelPIONote> added = new ArrayList<ModelPIONote>();
		ArrayList<ModelPIONote> updated = new ArrayList<ModelPIONote>();
		ArrayList<String> deleted = new ArrayList<String>();
		// The upload pass filters on the same kind, so the plain run and the voice run each send
		// only their own rows.
		String kind = voice ? "1" : "0";
		Cursor c = cr.query(syncUri(), PROJECTION_NOTE, "dirty=1 AND deleted=0 AND calendar_id=? AND voiceNote=?", new String[] { "" + cal, kind }, null);
		if (c != null) {
			ParcelableEntityIterator it = PIContract.PINoteEntity.newEntityIterator(c, null);
			while (it.hasNext()) {
				ParcelableEntity entity = it.next();
				// The class chosen here decides isVoiceNote for the upload, and each row goes to
				// added or updated depending on whether it already had a uid.
				ModelPIONote note = voice ? new ModelPIOVoiceNote() : new ModelPIONote();
				if (note.loadFromDevice(engine, entity.getEntityValues()))
					added.add(note);
				else
					updated.add(note);
			}
			it.close();
		}
		if (!initialSync) {
			// Deleted rows that never got a uid were never on the server and are not reported.
			c = cr.query(syncUri(), new String[] { "_sync_id" }, "deleted=1 AND _sync_id IS NOT NULL AND calendar_id=? AND voiceNote=?",
					new String[] { "" + cal, kind }, null);
			if (c != null) {
				while (c.moveToNext())
					deleted.add(c.getString(0));
				c.close();
			}
		}
		// Both kinds upload in the same order: deletions, then additions, then updates.
		if (voice) {
			PIONetUtils.deleteVoiceNotes(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, engine.mAccount.mId);
			PIONetUtils.addVoiceNotes(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, engine.mAccount.mId);
			PIONetUtils.updateVoiceNotes(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, engine.mAccount.mId);
		} else {
			PIONetUtils.deleteNotes(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, engine.mAccount.mId);
			PIONetUtils.addNotes(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, engine.mAccount.mId);
			PIONetUtils.updateNotes(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, engine.mAccount.mId);
		}
	}
}
