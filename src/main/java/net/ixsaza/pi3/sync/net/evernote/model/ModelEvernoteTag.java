package net.ixsaza.pi3.sync.net.evernote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Static helpers that sync the account's tags with Evernote. Server tags are pulled first, then
 * dirty device tags are pushed.
 */
public class ModelEvernoteTag {

	static Uri uri = PIContract.PITags.CONTENT_URI.buildUpon()
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();

	// Fill device tag values with data from an Evernote tag
	private static void saveToDevice(Tag thisTag, ContentValues contentValues) {
		contentValues.put("tag_title", thisTag.getName());
		contentValues.put("_sync_id", thisTag.getGuid());
		contentValues.put("dirty", 0);
	}

	// Fill an Evernote tag with data from device tag values, returns true if tag is new
	private static boolean loadFromDevice(ContentValues contentValues, Tag thisTag) {

		String syncId = contentValues.getAsString("_sync_id");
		boolean isNew = TextUtils.isEmpty(syncId);
		if (!isNew) {
			thisTag.setGuid(syncId);
		}
		
		String title = contentValues.getAsString("tag_title");		
		thisTag.setName(title);

		return isNew;
	}

	// Sync tag database with the Evernote server
	public static boolean syncTags(EvernoteSyncEngine syncEngine, NoteStore.Client mClient, List<Tag> tp, List<String> td) {

		boolean updatedTags = false;
		// With no recorded server change, this is treated as a first sync, and deletions are
		// skipped in both directions.
		boolean isFirstSync = syncEngine.mAccount.mLastServerChange == 0;
		ContentResolver cr = syncEngine.mCtx.getContentResolver();

		// Delete any local tags from store that have been removed from server
		if (!isFirstSync) {
			for ( String guid : td ) {	
				cr.delete(PIContract.PITags.CONTENT_URI.buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
						.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)
						.build(), "_sync_id=?", new String[] { guid });
			}
		}

		// Update local data store with tags from server
		for ( Tag thisTag : tp ) {

			// See if we have a record for this guid and update/insert local data store accordingly
			Cursor cursor;
			long tagId = 0;
			cursor = cr.query(PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)
					.build(), new String[] { "_id" }, "_sync_id=?", new String[] { thisTag.getGuid() }, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					tagId = cursor.getLong(0);					
				} else {
					// See if there is a local tag with the same name
					Cursor nameCursor = cr.query(PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)
							.build(), new String[] { "_id" }, "tag_title=? AND (_sync_id IS NULL OR _sync_id='')", new String[] { thisTag.getName()
					}, null);
					if (nameCursor != null) {
						if (nameCursor.getCount() > 0) {
							nameCursor.moveToFirst();
							tagId = nameCursor.getLong(0);					
						}
						nameCursor.close();
					}
				}
				cursor.close();
			}
			ContentValues contentValues = new ContentValues(); 
			saveToDevice(thisTag, contentValues);	

			// Save the tag record
			Uri tagUri = PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)
					.build();
			if (tagId == 0) {			
				// ...new Evernote tag
				contentValues.put("tag_color", Utils.getNewColor(syncEngine.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
				Uri newUri = cr.insert(tagUri, contentValues);
				tagId = Long.parseLong(newUri.getLastPathSegment());
			} else {	
				// ...changed Evernote tag
				cr.update(tagUri.buildUpon().appendPath("" + (tagId)).build(), contentValues, null, null);
			}
		} 

		// Update server with local changes
		ArrayList<ParcelableEntity>  tagChanges = SyncUtils.getModifiedTags(syncEngine.mCtx.getContentResolver(), syncEngine.mAccount.mId);

		// Remove tags deleted on the device from the local store
		if (!isFirstSync) {
			List<String> deletedTagIds = SyncUtils.getDeletedTags(syncEngine.mCtx.getContentResolver(), syncEngine.mAccount.mId);
			// Only the local row is deleted. No delete is sent to the server.
			for ( String guid : deletedTagIds ) {
				try {
					cr.delete(PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)
							.build(), "_sync_id = ?", new String[] { guid });
				} catch (Exception e) {
					// Ignored, deletion is retried on the next sync
				}
			}
		}

		// Send each changed or added tag to the server
		for ( ParcelableEntity tagChange : tagChanges) {
			Tag thisTag = new Tag();
			boolean newEntry = loadFromDevice(tagChange.getEntityValues(), thisTag);				
			Uri tagUri = PIContract.PITags.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_id", "" + syncEngine.mAccount.mId)
					.appendPath(tagChange.getEntityValues().getAsString("_id")).build();
			ContentValues values = new ContentValues();
			// dirty is cleared only when the server call succeeds.
			values.put("dirty", 0);
			if (newEntry) {           
				try {
					thisTag = mClient.createTag(syncEngine.mAccount.mPassword, thisTag);							
					// Storing the server guid makes the next push call updateTag instead of
					// createTag.
					values.put("_sync_id", thisTag.getGuid());
					cr.update(tagUri, values, null, null);
					updatedTags = true;
				} catch (Exception e) {
					// Ignored, the tag stays dirty and is sent again on the next sync
				}            
			} else {
				// Update tag   
				try {
					mClient.updateTag(syncEngine.mAccount.mPassword, thisTag);
					cr.update(tagUri, values, null, null);
					updatedTags = true;
				} catch (Exception e) {	
					// Ignored, the tag stays dirty and is sent again on the next sync
				}
			}
		}

		// This is true only if a tag was created or updated on the server.
		return updatedTags;
	}
}
