/*
 * Syncs one account's attachment rows in the local provider with the server's JSON attachment
 * records, in both directions. syncAttachments first applies server deletions and changes locally:
 * it deletes each changed row, downloads its data, and reinserts it. It then pushes local
 * deletions, uploads the data files of dirty rows, and sends those rows as adds or updates. Parent
 * links are translated between local row ids and server uids through the engine's note, task,
 * event and template indexes, and contact links through its contact index.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelPIOAttachment extends BasePIOModel {
	public final static String JSON_ITEM = "item";
	public final static String JSON_SEQ = "seq";
	public final static String JSON_TYPE = "type";
	public final static String JSON_BLOB_INFO = "blobInfo";
	public final static String JSON_CONTACT = "contactUid";
	
	/**
	 * Server uid of the parent note, task, event or template, not a local row id.
	 */
	String mCalendarItemUid;
	int mType;
	int mSeq;
	/**
	 * Set from the device only when the row has no contact; a contact link and a data blob are
	 * treated as exclusive.
	 */
	PIJSONObject mBlobInfo;
	String mContactUid;

	public ModelPIOAttachment() {
		super();
	}
	
	/**
	 * Reads only the keys that are present, so missing ones keep their defaults (null or 0); an
	 * exception is logged and leaves every later key unread.
	 */
	public ModelPIOAttachment(PIJSONObject item) {
		super(item);
		try {
			if (item.has(JSON_ITEM)) 
				mCalendarItemUid = item.getString(JSON_ITEM);
			if (item.has(JSON_TYPE)) 
				mType = item.getInt(JSON_TYPE);
			if (item.has(JSON_SEQ)) 
				mSeq = item.getInt(JSON_SEQ);
			if (item.has(JSON_BLOB_INFO)) 
	    		mBlobInfo = item.getJSONObject(JSON_BLOB_INFO);
			if (item.has(JSON_CONTACT)) 
	    		mContactUid = item.getString(JSON_CONTACT);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}
	
	@Override
	public PIJSONObject toJson() {
		PIJSONObject item = super.toJson();
		try {
			item.put( JSON_ITEM, mCalendarItemUid);
			item.put( JSON_TYPE, mType);
			item.put( JSON_SEQ, mSeq);
			if (mBlobInfo != null)
				item.put( JSON_BLOB_INFO, mBlobInfo);
			if (!TextUtils.isEmpty(mContactUid))
				item.put( JSON_CONTACT, mContactUid);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		return item;
	}
	
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
		public String getAuthority() {
			return "net.ixsaza.informant.data";
		}
		// Used after a new row is added on the server: it stores the server uid in _sync_id and
		// clears dirty on the local row found by mLocalId.
		public ContentProviderOperation getCreatedOperation( long accountLocalId, BasePIOModel item) {
		    return ContentProviderOperation.newUpdate(PIContract.PIAttachments.CONTENT_URI.buildUpon().
		    		appendQueryParameter("caller_is_syncadapter", "true").appendPath(item.mLocalId+"").build())
		        .withValue("_sync_id", item.mUid)
		       	.withValue("dirty", 0)
		        .build();
		}
		public ContentProviderOperation getUpdatedOperation( long accountLocalId, BasePIOModel item) {
		    return ContentProviderOperation.newUpdate(PIContract.PIAttachments.CONTENT_URI.buildUpon().
		    		appendQueryParameter("caller_is_syncadapter", "true").appendPath(item.mLocalId+"").build())
		        .withValue("dirty", 0)
		        .build();
		}
		// Matches by server uid but only rows already flagged deleted=1, so a live row with the
		// same uid is kept.
		public ContentProviderOperation getDeletedOperation( long accountLocalId, String uid) {
		    return ContentProviderOperation.newDelete(PIContract.PIAttachments.CONTENT_URI.buildUpon().
		    		appendQueryParameter("caller_is_syncadapter", "true").build())
		        .withSelection("deleted=1 AND _sync_id=?", new String[] {uid})
		        .build();
		}
	};
	
	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
  }

	@Override
	public String getLogName() {
		return "";
	}
	
	@Override
	public String getLogType() {
		return "voiceNote";
	}
	
	/**
	 * Returns true when the row has no _sync_id yet and must therefore be added on the server;
	 * such a row gets a new uid of "PIA_" plus a random UUID.
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues values, PIJSONObject blobInfo) {
		mLocalId = values.getAsLong("_id");
  	mUid = values.getAsString("_sync_id");
  	
		boolean wasAdded = TextUtils.isEmpty(mUid);
  	
  	if (wasAdded) 
  		mUid = "PIA_" + UUID.randomUUID().toString();
  	
  	int parentType = values.getAsInteger("parent_type");
  	long parentId = values.getAsLong("parent_id");
  	
  	// parent types: 1 note, 2 event, 3 task, 4 event template, 5 task template
  	switch (parentType) {
  	// Parents are found by reverse lookup of the local id, e.g. parent_type 3 with parent_id 42
  	// takes the task uid mapped to 42; an unknown type or an unmapped id leaves mCalendarItemUid
  	// null.
  	case 1:
    	if (engine.mNoteIndex.containsValue(parentId))
    		mCalendarItemUid = engine.mNoteIndex.getKeyByValue(parentId);
    	break;
  	case 3:
    	if (engine.mTaskIndex.containsValue(parentId))
    		mCalendarItemUid = engine.mTaskIndex.getKeyByValue(parentId);
    	break;
  	case 2:
    	if (engine.mEventIndex.containsValue(parentId))
    		mCalendarItemUid = engine.mEventIndex.getKeyByValue(parentId);
    	break;
  	case 4:
    	if (engine.mEventTemplateIndex.containsValue(parentId))
    		mCalendarItemUid = engine.mEventTemplateIndex.getKeyByValue(parentId);
    	break;
  	case 5:
    	if (engine.mTaskTemplateIndex.containsValue(parentId))
    		mCalendarItemUid = engine.mTaskTemplateIndex.getKeyByValue(parentId);
    	break;
  	}
  	
  	mType = values.getAsInteger("type");
  	mSeq = values.getAsInteger("seq");
  	// A row with a non-null contact_id takes its contact uid and ignores blobInfo; otherwise
  	// blobInfo is stored even when it is null.
  	if (values.containsKey("contact_id") &&
  		  (values.get("contact_id") != null)) {
  		long contactId = values.getAsLong("contact_id");
    	mContactUid = engine.mContactIndex.getKeyByValue(contactId);
  	}
  	else
  		mBlobInfo = blobInfo;
  	
  	return wasAdded; 
	}
	
	/**
	 * Returns false when the parent uid is found in no index; the caller then inserts nothing. The
	 * indexes are checked in a fixed order (note, task, event, task template, event template), so
	 * the first one that holds the uid wins.
	 */
	public boolean saveToDevice(PIOSyncEngine engine, ContentValues values, String uri) {
		values.put("_sync_id", mUid);
  	values.put("dirty", 0);
  	
  	if (engine.mNoteIndex.containsKey(mCalendarItemUid)) {
    	values.put("parent_type", 1);
    	values.put("parent_id", engine.mNoteIndex.get(mCalendarItemUid));
  	}
  	else if (engine.mTaskIndex.containsKey(mCalendarItemUid)) {
    	values.put("parent_type", 3);
    	values.put("parent_id", engine.mTaskIndex.get(mCalendarItemUid));
  	}
  	else if (engine.mEventIndex.containsKey(mCalendarItemUid)) {
    	values.put("parent_type", 2);
    	values.put("parent_id", engine.mEventIndex.get(mCalendarItemUid));
  	}
  	else if (engine.mTaskTemplateIndex.containsKey(mCalendarItemUid)) {
    	values.put("parent_type", 5);
    	values.put("parent_id", engine.mTaskTemplateIndex.get(mCalendarItemUid));
  	}
  	else if (engine.mEventTemplateIndex.containsKey(mCalendarItemUid)) {
    	values.put("parent_type", 4);
    	values.put("parent_id", engine.mEventTemplateIndex.get(mCalendarItemUid));
  	}
  	else
  		return false;
  	
  	values.put("type", mType);
  	values.put("seq", mSeq);
  	// Either contact_id or data_uri is written; a null uri leaves data_uri unset.
  	if (!TextUtils.isEmpty(mContactUid)) {
    	values.put("contact_id", engine.mContactIndex.get(mContactUid));
  	}
  	else {
  		if (uri != null)
  			values.put("data_uri", uri);
  	}
  	
  	return true;
	}
	
	public static void syncAttachments(PIOSyncEngine engine) {
		ContentResolver resolver = engine.mCtx.getContentResolver();

		// A last server change of 0 marks the first sync, in which deletions are skipped in both
		// directions.
		boolean isInitialSync = engine.mAccount.mLastServerChange == 0;

		ArrayList<ModelPIOAttachment> changedItems = 
				PIONetUtils.getAttachments(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
		
		if (!isInitialSync) {
	    // delete items locally that were deleted on the server
	    ArrayList<String> deleted = PIONetUtils.getDeletedAttachments(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
	    for (String uid : deleted) {
	    	resolver.delete(PIContract.PIAttachments.CONTENT_URI, "_sync_id = ? AND account_id=" + engine.mAccount.mId, new String[] {uid});
	    }
		}

    // replace local items with server changes
    for (ModelPIOAttachment item : changedItems) {
    	// Delete-then-insert replaces any existing local copy; if saveToDevice then fails on an
    	// unresolved parent, the row stays deleted.
    	resolver.delete(PIContract.PIAttachments.CONTENT_URI, "_sync_id = ? AND account_id=" + engine.mAccount.mId, new String[] {item.getUid()});
    	
    	String uri = null;
    	// A download happens only for records that carry blob info, and its result becomes the
    	// row's data_uri.
    	if (item.mBlobInfo != null)
    		uri = PIONetUtils.downloadAttachment(resolver, engine.mSessionInfo.getSessionId(), item.mBlobInfo);

    	ContentValues values = new ContentValues();
    	boolean added = item.saveToDevice(engine, values, uri);
    	if (added) {
    		// account_id is added here because saveToDevice does not set it.
    		values.put("account_id", engine.mAccount.mId);
  			resolver.insert(PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), values);
    	}
    }

    // Runs after the server changes are applied; rows inserted above carry dirty 0, so they are
    // not sent back.
    ArrayList<ParcelableEntity> changes = getModifiedAttachments(resolver, engine.mAccount.mId);
	  ArrayList<String> deletedUids = new ArrayList<String>();

	  if (!isInitialSync) {
	    // delete locally deleted items on server
	    ArrayList<String> deleted = getDeletedAttachments(resolver, engine.mAccount.mId);
	    for (String uid : deleted)
	    	deletedUids.add(uid);

	    // Only uids collected from locally deleted rows are sent; the local rows themselves are
	    // not removed in this method.
	    PIONetUtils.deleteAttachments(engine.mCtx, engine.mSessionInfo, deletedUids, engine.mErrorContext, engine.mAccount.mId);
	  }

	  if (changes.size() != 0) {
	  	// Add all locally created/modified
		  int audioNoteCount = 0;
		  for (ParcelableEntity cpe : changes) 
		  	if (cpe.getEntityValues().getAsString("data_uri") != null)
		  		audioNoteCount++;
		  ArrayList<String> uploadUrls = PIONetUtils.getUploadUrls(engine.mCtx, engine.mSessionInfo, engine.mUserId, audioNoteCount, engine.mErrorContext);
		  int uploadUrlSeq = 0;
		  
		  ArrayList<ModelPIOAttachment> itemsToAdd = new ArrayList<ModelPIOAttachment>();
		  ArrayList<ModelPIOAttachment> itemsToUpdate = new ArrayList<ModelPIOAttachment>();
		  for (ParcelableEntity cpe : changes) {
		  	ContentValues itemVals = cpe.getEntityValues();
		  	PIJSONObject blobInfo = null;
		  	
		  	if (itemVals.getAsString("data_uri") != null)
		  		blobInfo = PIONetUtils.uploadAttachment(engine.mCtx, engine.mSessionInfo.getSessionId(), 
		  				itemVals.getAsString("data_uri"), uploadUrls.get(uploadUrlSeq++), engine.mErrorContext);
		  	
		  	ModelPIOAttachment item = new ModelPIOAttachment();

		  	// Rows that had no _sync_id go to the add list and all others to the update list,
		  	// following loadFromDevice's return value.
		  	boolean added = item.loadFromDevice(engine, cpe.getEntityValues(), blobInfo);
	  		if (added)
	  			itemsToAdd.add(item);
	  		else
	  			itemsToUpdate.add(item);
		  }
		  
		  PIONetUtils.addAttachments(engine.mCtx, engine.mSessionInfo, itemsToAdd, engine.mErrorContext, engine.mAccount.mId);
    	PIONetUtils.updateAttachments(engine.mCtx, engine.mSessionInfo, itemsToUpdate, engine.mErrorContext, engine.mAccount.mId);
	  }
    
    // Called at the end of every run, even when nothing changed in either direction.
    ModelTask.resetAttachments();
    ModelNote.resetAttachments();
    ModelInstance.resetAttachments();
	}
	
	/**
	 * Supplies the columns that loadFromDevice reads from each entity.
	 */
	public final static String[] PROJECTION_ATTACHMENT = new String[] {
			"_id",
			"_sync_id",
			"account_id",
			"parent_type",
			"parent_id",
			"type",
			"seq",
			"contact_id",
			"data_uri",
	};
	/**
	 * Returns dirty, non-deleted rows of the account; a null cursor gives an empty list.
	 */
	public static ArrayList<ParcelableEntity> getModifiedAttachments(ContentResolver resolver, long accountId) {
		ArrayList<ParcelableEntity> result = new ArrayList<ParcelableEntity>();

		Cursor cursor = resolver.query(PIContract.PIAttachments.CONTENT_URI.buildUpon()
		    .appendQueryParameter("caller_is_syncadapter", "true")
		    .build(),
		    PROJECTION_ATTACHMENT,
		    "dirty = 1 AND deleted = 0 AND account_id=" + accountId,
		    null, 
		    null);
		if (cursor != null) {
			ParcelableEntityIterator iter = PIContract.PIAttachmentEntity.newEntityIterator(cursor);
			while (iter.hasNext())
				result.add(iter.next());
			iter.close();
		}

		return result;
	}

	/**
	 * Collects the _sync_id of every row of the account flagged deleted, reading column 0 of a
	 * one-column projection.
	 */
	public static ArrayList<String> getDeletedAttachments(ContentResolver resolver, long accountId) {
		ArrayList<String> result = new ArrayList<String>();

		Cursor cursor = resolver.query(PIContract.PIAttachments.CONTENT_URI.buildUpon()
		    .appendQueryParameter("caller_is_syncadapter", "true")
		    .build(),
		    new String[] { "_sync_id" },
		    "deleted = 1 AND account_id=" + accountId, 
		    null, 
		    null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					result.add(cursor.getString(0));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}

		return result;
	}
}
