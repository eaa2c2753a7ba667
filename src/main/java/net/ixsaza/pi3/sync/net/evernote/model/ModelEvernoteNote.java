/*
 * Runs a two-way sync between the device notes provider and an Evernote note store, converting
 * note content, reminder times, notebook and tag links, and attachments between the two sides.
 * syncNotes first deletes local rows for server-deleted guids, then downloads each listed guid and
 * writes it through saveToDevice into a new or existing row, followed by its tags and, for new
 * rows, its resources. If push is set, it then deletes on the server the notes deleted on the
 * device and sends each dirty row, built by loadFromDevice, through createNote or updateNote. The
 * sync engine's folder index (notebook guid to device folder id) and tag index (tag name to device
 * tag id) are shared by every step, and saveTagsToDevice adds new tags to the tag index.
 */
package net.ixsaza.pi3.sync.net.evernote.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Resource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONException;

/**
 * All members are static; per-sync state comes only from the EvernoteSyncEngine and client passed
 * in.
 */
public class ModelEvernoteNote {

	/**
	 * Images are matched by prefix and PDFs exactly; resources of any other type are not saved.
	 */
	private static final String MIME_IMAGE = "image/";
	private static final String MIME_PDF = "application/pdf";

	// Content provider URI and projection
	static Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build();
	/**
	 * Holds every column loadFromDevice reads, so the modified-note rows built from it carry all
	 * the values that method unboxes.
	 */
	public static final String[] PROJECTION_NOTE = new String[] {
		"_id",
		"_sync_id",
		"title",
		"note",
		"folderId",
		"pinDate",
		"completedDate",
		"createdDate",
		"modifiedDate",
		"reminderAdded",
		};

	// Fill device note values with data from an Evernote note
	private static void saveToDevice(EvernoteSyncEngine syncEngine, Note thisNote, ContentValues contentValues) {
		// Every mapped column is written, with absent reminder attributes as 0, so an update
		// replaces all of these values in the local row.
		contentValues.put("title", thisNote.getTitle());
		contentValues.put("note", contentServerToDevice(thisNote.getContent()));
		if (thisNote.getAttributes() != null && thisNote.getAttributes().isSetReminderTime()) {
			// Example: a reminder at 1000140000 ms becomes (1000140000+150000)/300000 = 3334,
			// times 300000 = 1000200000.
			contentValues.put("pinDate", roundTime(thisNote.getAttributes().getReminderTime()));
		} else {
			contentValues.put("pinDate", 0);
		}
		if (thisNote.getAttributes() != null && thisNote.getAttributes().isSetReminderDoneTime()) {
			contentValues.put("completedDate", thisNote.getAttributes().getReminderDoneTime());
		} else {
			contentValues.put("completedDate", 0);
		}		
		if (thisNote.getAttributes() != null && thisNote.getAttributes().isSetReminderOrder()) {
			contentValues.put("reminderAdded", thisNote.getAttributes().getReminderOrder());
		} else {
			contentValues.put("reminderAdded", 0);
		}
		contentValues.put("_sync_id", thisNote.getGuid());
		String evernoteFolderId = thisNote.getNotebookGuid();
		Long deviceFolderId = 0L;
		if (!evernoteFolderId.isEmpty()) {
			try {
				// The account's default notebook maps to folder 0, and loadFromDevice maps folder
				// 0 back to that notebook, so notes without a folder keep their notebook across
				// syncs.
				if (syncEngine.mAccount.mExtraParams.has("defaultNotebook") && evernoteFolderId.equals(syncEngine.mAccount.mExtraParams.getString("defaultNotebook"))) {	
					 deviceFolderId = 0L;
				}  else if (syncEngine.mFolderIndex.containsKey(evernoteFolderId)) {					
					// Notebooks that are missing from the folder index also fall back to folder 0.
					deviceFolderId = syncEngine.mFolderIndex.get ( evernoteFolderId );
				}
			} catch (JSONException e) {
				// On a JSON error deviceFolderId stays 0.
				e.printStackTrace();
			}
		} 
		contentValues.put("folderId", deviceFolderId);
		contentValues.put("createdDate", thisNote.getCreated());
		contentValues.put("modifiedDate", thisNote.getUpdated());
		// The row now holds the server's data, so it is stored as not dirty.
		contentValues.put("dirty", 0);
	}

	// Fill an Evernote note with data from device note values, returns true if note is new
	private static boolean loadFromDevice(EvernoteSyncEngine syncEngine, ContentValues contentValues, Note thisNote, boolean syncTags) {

		String syncId = contentValues.getAsString("_sync_id");
		// A null or empty _sync_id means the note has never been created on the server, so no guid
		// is set and the server assigns one in createNote.
		boolean isNew = TextUtils.isEmpty(syncId);
		if (!isNew) {
			thisNote.setGuid(syncId);
		}
		
		thisNote.setTitle(contentValues.getAsString("title").trim());
		thisNote.setContent(contentDeviceToServer(contentValues.getAsString("note")));

		if (thisNote.getAttributes() == null) {
		    thisNote.setAttributes(new NoteAttributes());
		}
		// pinDate, completedDate and reminderAdded are unboxed here, so a null value throws. A 0
		// means none, and the attribute stays unset.
		if (contentValues.getAsLong("pinDate") != 0) thisNote.getAttributes().setReminderTime(contentValues.getAsLong("pinDate"));		
		if (contentValues.getAsLong("completedDate") != 0) thisNote.getAttributes().setReminderDoneTime(contentValues.getAsLong("completedDate"));		
		if (contentValues.getAsLong("reminderAdded") != 0) thisNote.getAttributes().setReminderOrder(contentValues.getAsLong("reminderAdded"));		
		
		long noteFolderId = contentValues.getAsLong("folderId");
		String evernoteFolderId = null;			
		// Folder 0, or a folder with no notebook guid in the index, is sent to the default
		// notebook when one is configured; otherwise the notebook guid stays unset.
		if (noteFolderId != 0 && syncEngine.mFolderIndex.containsValue(noteFolderId)) {	
			evernoteFolderId = syncEngine.mFolderIndex.getKeyByValue ( noteFolderId );
		} else if (syncEngine.mAccount.mExtraParams.has("defaultNotebook")) {
			try {
				evernoteFolderId = syncEngine.mAccount.mExtraParams.getString("defaultNotebook");
			} catch (JSONException e) {
				e.printStackTrace();
				evernoteFolderId = null;
			}	
		}		
		if (evernoteFolderId != null) {
			thisNote.setNotebookGuid(evernoteFolderId);
		}
		thisNote.setCreated(contentValues.getAsLong("createdDate"));
		thisNote.setUpdated(contentValues.getAsLong("modifiedDate"));
		// Tags are always read, but they are only attached when tag sync is on; a null list means
		// no known tags.
		ArrayList<String> tagNames = loadTagsFromDevice(syncEngine, contentValues.getAsLong("_id"));
		if (syncTags) thisNote.setTagNames(tagNames);
		return isNew;
	}

	// Sync note database with the Evernote server
	public static boolean syncNotes(EvernoteSyncEngine syncEngine, NoteStore.Client mClient, List<String> np, List<String> nd, boolean push, boolean slowSync) {

		// Becomes true only when a push-phase server call succeeds; downloaded changes never set
		// it.
		boolean updatedNotes = false;

		// See if we are using tag synchronization
		boolean syncTags = syncEngine.mAccount.mExtraParams.optBoolean("syncTags", true);

		ContentResolver cr = syncEngine.mCtx.getContentResolver();

		// Delete any local notes from store that have been removed from server
		if (!slowSync) {
			// Server deletions are skipped on a slow sync, and the calendar_id filter limits each
			// delete to this account's notes.
			for ( String guid : nd ) {	
				cr.delete(uri,  "_sync_id = ? AND calendar_id=" + syncEngine.mAccount.mNoteCalendarId,
						new String[] { guid });
			}
		}

		// Update local data store with new notes from server
		if (np.size() != 0) {
			// Maps each device note id to its linked tag ids as they stood before this loop;
			// saveTagsToDevice reads it to diff links but never updates it.
			HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(syncEngine.mCtx.getContentResolver(), PIContract.PINotesTags.CONTENT_URI, "note_id", "tag_id", null);

			for ( String guid : np ) {	

				// See if we have a record for this guid 
				Cursor cursor;
				long noteId = 0;
				// A noteId of 0 after this lookup means this account has no local row for the guid
				// yet.
				cursor = cr.query(uri, new String[] { "_id" }, "_sync_id = ? AND calendar_id=" + syncEngine.mAccount.mNoteCalendarId, new String[] { guid }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						noteId = cursor.getLong(0);					
					}		
					cursor.close();
				}

				// Server data overwrites local data
				boolean isNew = noteId == 0;
				try {
					// Content is always fetched, but resource bodies are only requested for new
					// notes, because those are the only ones whose resources get saved.
					Note thisNote = mClient.getNote(syncEngine.mAccount.mPassword, guid, true, isNew, false, false);				
					ContentValues contentValues = new ContentValues(); 
					saveToDevice(syncEngine, thisNote, contentValues);
					contentValues.put("calendar_id", syncEngine.mAccount.mNoteCalendarId);

					// Update device database with ...
					if (noteId == 0) {		
						// ...new Evernote note
						Uri newUri = cr.insert(uri, contentValues);
						if (newUri != null) {
							// The provider's returned URI ends in the new row id; if insert
							// returns null, noteId stays 0 and tags and resources are skipped.
							noteId = Long.parseLong(newUri.getLastPathSegment());
						}
					} else {	
						// ...changed Evernote note
						cr.update(uri.buildUpon().appendPath("" + (noteId)).build(), contentValues, null, null);
					}

					// Record note tags in device data store. 
					if (noteId != 0 && syncTags) {
						List<String> noteTagNames = mClient.getNoteTagNames(syncEngine.mAccount.mPassword, guid);
						saveTagsToDevice(syncEngine, noteId, noteTagNames, tagIndex);
					}
					
					// If the note is new, save resources
					if (noteId != 0 && isNew) {
						// Resources are only stored on first download, so later downloads of the
						// same note do not add duplicate attachment rows.
						saveResourcesToDevice(syncEngine, noteId, thisNote.getResources());
					}					

				} catch (Exception e) {	
					e.printStackTrace();
				}
			}
		}

		// Update server with local changes
		if (push) {

			// Dirty rows are read before the server deletions below run.
			ArrayList<ParcelableEntity>  noteChanges = SyncUtils.getModifiedNotes(syncEngine.mCtx.getContentResolver(), PROJECTION_NOTE, syncEngine.mAccount.mNoteCalendarId);

			// First get the notes deleted from the device
			if (!slowSync) {
				List<String> deletedNotes = SyncUtils.getDeletedNotes(syncEngine.mCtx.getContentResolver(), syncEngine.mAccount.mNoteCalendarId);
				for ( String guid : deletedNotes ) {
					try {
						mClient.deleteNote(syncEngine.mAccount.mPassword, guid);		
						// The local row is only removed after the server delete succeeds; if the
						// call throws, the row stays.
						cr.delete(uri, "_sync_id = ? AND calendar_id=" + syncEngine.mAccount.mNoteCalendarId, new String[] { guid });
						updatedNotes = true;
					} catch (Exception e) {
						Log.v("PIA3", "Delete ex", e);
					}
				}
			}

			// Send each changed or added note to the server
			for ( ParcelableEntity noteChange : noteChanges) {

				Note thisNote = new Note();
				boolean isNew = loadFromDevice(syncEngine, noteChange.getEntityValues(), thisNote, syncTags);				
				Uri noteUri = uri.buildUpon().appendPath(noteChange.getEntityValues().getAsString("_id")).build();
				ContentValues values = new ContentValues();
				// Rows are only marked clean inside the try blocks after a successful server call,
				// so a failed push leaves them dirty.
				values.put("dirty", 0);
				if (isNew) {           

					try {
						thisNote = mClient.createNote(syncEngine.mAccount.mPassword, thisNote);							
						// Storing the server-assigned guid makes the next push of this row go
						// through updateNote instead of createNote.
						values.put("_sync_id", thisNote.getGuid());
						cr.update(noteUri, values, null, null);
						updatedNotes = true;
					} catch (Exception e) {
						Log.v("PIA3", "Create ex", e);
						Log.v("PIA3", "title=" + thisNote.getTitle());
					}            
				} else {
					// Update note   
					try {
						thisNote = mClient.updateNote(syncEngine.mAccount.mPassword, thisNote);
						cr.update(noteUri, values, null, null);
						updatedNotes = true;
					} catch (Exception e) {	
						Log.v("PIA3", "Update ex", e);
					}
				}
			}
		}

		return updatedNotes;
	}

	// Convert an Evernote note content to HTML format for device display
	private static String contentServerToDevice(String content) {					

		// The XML prologue before the root is dropped, and every "en-note" text becomes "div". For
		// example, "<?xml ...?><!DOCTYPE ...><en-note>hi</en-note>" becomes "<div>hi</div>".
		int pos = content.indexOf("<en-note");
		if (pos == -1) {					
			// String not in Evernote format
			return content;		
		} else {
			String result = content.substring(pos);
			result = result.replaceAll("en-note", "div");
			return result;
		}
	}

	// Convert an HTML format note content to Evernote format for server transmission
	private	static String contentDeviceToServer(String content) {
		String result = content;	
		
		// Transform breaks into self-closing form
		result = result.replace("<br>", "<br/>");

		// Transform content to Evernote note format
		if (result.startsWith("<?xml")) {
			// Content that already has an XML declaration is passed on unchanged.
			return result;		
		}
		else if (result.startsWith("<en-note")) {		
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
			result;		
		} else if (result.startsWith("<div") && result.endsWith("</div>")) {
			// This undoes contentServerToDevice: substring(4, length-6) drops "<div" and "</div>"
			// but keeps any attributes and the ">". For example, "<div>hi</div>" becomes
			// "<en-note>hi</en-note>".
			result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
			"<en-note" +
			result.substring(4, result.length()-6) +
			"</en-note>";				
			return result;		
		} else {
			// Any other content is wrapped whole in a new en-note root.
			result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
			"<en-note>" +
			result +
			"</en-note>";					
			return result;
		}		
	}

	// Record note tags in device data store
	private static void saveTagsToDevice(EvernoteSyncEngine syncEngine, long noteId, List<String> noteTagNames, HashMap<Long, ArrayList<Long>> tagIndex) {

		ContentValues tagValues;
		ContentResolver cr = syncEngine.mCtx.getContentResolver();

		// Compile list of device tag Ids
		ArrayList<Long> newNoteTagIds = new ArrayList<Long>();
		if (noteTagNames != null) {
			for (String noteTagName : noteTagNames) {				
				// Names are trimmed before the lookup, and the tag index keys are names.
				noteTagName = noteTagName.trim();
				if (syncEngine.mTagIndex.containsKey(noteTagName)) {					
					newNoteTagIds.add(syncEngine.mTagIndex.get( noteTagName ));
				} else {
					// Insert the new tag
					Uri tagUri = PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)					
							.build();
					tagValues = new ContentValues();
					tagValues.put("tag_title", noteTagName);
					tagValues.put("tag_color", Utils.getNewColor(syncEngine.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
					// An unknown name is inserted as a new tag for this account with a fresh color
					// and added to the tag index, so later notes in the same sync reuse its id.
					Uri newUri = cr.insert(tagUri, tagValues);
					long newTagId = Long.parseLong(newUri.getLastPathSegment());
					syncEngine.mTagIndex.put( noteTagName, newTagId);		
					newNoteTagIds.add(newTagId);
				}
			}
		}

		// Compile list of existing associations
		ArrayList<Long> oldNoteTagIds;
		// A note with no links at the start of the sync gets an empty list, so each new tag id
		// becomes an insert.
		if (tagIndex.containsKey(noteId)) {
			oldNoteTagIds =	tagIndex.get(noteId);
		} else {
			oldNoteTagIds =	new ArrayList<Long>();				
		}

		// Create operations to add new tags to the note
		ArrayList<ContentProviderOperation> noteTagOperations = new ArrayList<ContentProviderOperation>();
		// This diffs the links. For example, old {3,5} and new {5,7} give an insert for 7 and a
		// delete for 3, and 5 is left alone.
		for (Long newNoteTagId : newNoteTagIds) {
			if (!oldNoteTagIds.contains(newNoteTagId)) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("tag_id", newNoteTagId);
				contentValues.put("note_id", noteId);
				noteTagOperations.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(contentValues).build());	
			}
		}			

		// Create operations to delete old tags from the note
		for (Long oldTagId : oldNoteTagIds) {
			if (!newNoteTagIds.contains(oldTagId)) {
				noteTagOperations.add(
						ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
						.withSelection("tag_id=" + oldTagId + " AND " +
								"note_id=" + noteId, null).build());			
			}
		}

		// Perform the operations
		try {
			if (noteTagOperations.size() != 0) {
				// All link changes for the note go in one batch; an exception is logged and not
				// rethrown.
				cr.applyBatch("net.ixsaza.informant.data", noteTagOperations);
			}
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}	
	}
	
	// Record note resources in device data store
	private static void saveResourcesToDevice(EvernoteSyncEngine syncEngine, long noteId, List<Resource> resourceList) {
		
		if (resourceList == null) {
			return;
		}
		
		// seq only advances for attachments that were recorded, so the saved ones are numbered 0,
		// 1, 2 with no gaps.
		int seq = 0;
		for (Resource resource : resourceList) {
			ContentValues contentValues = new ContentValues();
			boolean save = false;
			
			String mime = resource.getMime();
			if (mime.startsWith(MIME_IMAGE)) {
				contentValues.put("type", 1);
				save = true;
			} else if (mime.equals(MIME_PDF)) {
				contentValues.put("type", 100);
				save = true;
			}
			
			if (save) {
				// Compute the content provider URI to store the resource
				String filename = UUID.randomUUID().toString();
				Uri uri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(filename).build(); 
								
				// Save the resource
				ContentResolver resolver = syncEngine.mCtx.getContentResolver();
				ParcelFileDescriptor pfd = null;
				FileOutputStream fileOutputStream = null;
				try {
					pfd = resolver.openFileDescriptor(uri, "rw");
					fileOutputStream = new  FileOutputStream(pfd.getFileDescriptor());
					fileOutputStream.write( resource.getData().getBody() );
					fileOutputStream.close();
					pfd.close();
				} catch (Exception e) {
					Log.e("PIA3", "Photo save exception", e);
					try {
						if (fileOutputStream != null) fileOutputStream.close();
					} catch (Exception ignored) {
					}
					try {
						if (pfd != null) pfd.close();
					} catch (Exception ignored) {
					}
					// Clearing uri on any write failure stops an attachment row being recorded for
					// that resource.
					uri = null;
				}
				
					
				// Record in the attachments database
				if (uri != null) {
					contentValues.put("data_uri", uri.toString());
					contentValues.put("parent_id", noteId);
					contentValues.put("parent_type", 1);
					contentValues.put("seq", seq++);
					contentValues.put("account_id", syncEngine.mAccount.mId);
					resolver.insert(PIContract.PIAttachments.CONTENT_URI, contentValues);
				}
			}
		}
	}


	// Retrieve tag names of a device note, null if it has none
	private static ArrayList<String> loadTagsFromDevice (EvernoteSyncEngine syncEngine, long deviceNoteId) {

		ArrayList<String> tagNames = null; 		

		// Tag ids are turned back into names with a reverse lookup in the tag index; ids that are
		// not in the index are skipped.
		Cursor cursor = syncEngine.mCtx.getContentResolver().query(PIContract.PINotesTags.CONTENT_URI, new String[] { "tag_id" }, "note_id=" + deviceNoteId, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				tagNames = new ArrayList<String>();
				do {
					long tagId = cursor.getLong(0);
					if (syncEngine.mTagIndex.containsValue(tagId)) {					
						tagNames.add(syncEngine.mTagIndex.getKeyByValue(tagId));
					}				
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// An empty list is turned into null, so callers see null whenever no known tag names were
		// found.
		if (tagNames != null && tagNames.size() == 0) {
			tagNames = null;
		}

		return tagNames;
	}

	// Round a time to the nearest five minutes
	private static long roundTime(long pinDate) {
		// Adding half of five minutes before the integer division rounds to the nearest
		// five-minute boundary instead of rounding down.
		return ((pinDate + 150000) / 300000) * 300000;
	}
}
