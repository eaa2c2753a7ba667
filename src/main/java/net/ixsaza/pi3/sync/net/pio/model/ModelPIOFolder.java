/*
 * Models a folder record as the server JSON form and as a local provider row, and syncs folders
 * for one account in both directions. The JSON constructor and toJson convert title, sequence,
 * completion date and type. saveToDevice and loadFromDevice map the same fields to provider
 * columns. syncFolders writes server changes and deletions to the device, then reads the account's
 * dirty and deleted folders and sends them back as deletes, adds and updates. Every local query
 * and delete in the sync is limited to the current account through folder_account_id. msUpdater
 * builds the provider operations applied for folder rows after requests.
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
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOFolder extends BasePIOModel {

	public static final String JSON_TITLE = "title";
	String mTitle;
	
	public static final String JSON_SEQ = "seq";
	int mSeq;
	
	public static final String JSON_COMPLETED = "compDate";
	/**
	 * Completion time as a long, converted to and from the server's string form with PIOUtils.
	 */
	long mCompleted;
	
	public static final String JSON_TYPE = "type";
	int mType;

	public ModelPIOFolder(){
		
	}

	public ModelPIOFolder(PIJSONObject json){
		// Keys missing from the JSON leave the field default: null title, 0 for the numbers.
		super(json);

		try{
		    if (json.has(JSON_TITLE))
		        mTitle = json.getString(JSON_TITLE);
		    if (json.has(JSON_SEQ))
		        mSeq = json.getInt(JSON_SEQ);
		    if (json.has(JSON_COMPLETED))
		        mCompleted = PIOUtils.stringToDate(json.getString(JSON_COMPLETED));
		    if (json.has(JSON_TYPE))
		        mType = json.getInt(JSON_TYPE);
		} catch (Exception e) {
			// The first exception stops parsing, so later keys stay unset.
			Log.e("PIA3", "", e);
		}
	}
	
	public String getTitle(){
		// Returns "" for a missing title, so callers get a non-null value.
		return mTitle==null ? "" : mTitle;
	}
	
    @Override
    public String getLogName() { return mTitle; }
	
	public String getLogType() {
	    return "folder";
	}
	
	public PIJSONObject toJson(){
		PIJSONObject json = super.toJson();
		
		try{
	        // Example: a null or "" title is sent as "...", so the server never gets an empty
	        // title.
	        json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
	        json.put(JSON_SEQ, mSeq);
	        json.put(JSON_COMPLETED, PIOUtils.dateToString(mCompleted));
	        json.put(JSON_TYPE, mType);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		
		return json;
	}
	
	/**
	 * Columns requested for modified local folders; they are exactly the ones loadFromDevice
	 * reads.
	 */
	public static final String[] PROJECTION_FOLDER = new String[]{
        "_id",
        "_sync_id",
        "folder_title",
        "seq",
        "completed",
        "folder_type"
	};
	
	public void saveToDevice(ContentValues values){
		values.put("_sync_id", mUid);
		values.put("folder_title", mTitle);
		values.put("seq", mSeq);
		values.put("completed", mCompleted);
		values.put("folder_type", mType);
        // dirty is set to 0 so a row written from server data is not reported back as a local
        // change; the account id is added by the caller.
        values.put("dirty", 0);
	}
	
	/**
	 * Precondition: _id, seq, completed and folder_type must be non-null, because their values are
	 * unboxed into primitive fields.
	 */
	public boolean loadFromDevice(ContentValues values){
		mLocalId = values.getAsLong("_id");
		mUid = values.getAsString("_sync_id");
		// An empty sync id means the folder has never been uploaded.
		boolean isNew = TextUtils.isEmpty(mUid);
		// folders never synced get a fresh id
		if (isNew)
		    mUid = "PIA_" + UUID.randomUUID().toString();
		mTitle = values.getAsString("folder_title");
        mSeq = values.getAsInteger("seq");
        mCompleted = values.getAsLong("completed");
        mType = values.getAsInteger("folder_type");
		return isNew;
	}	
		
	// --------------------------------------------------------------------------------------------------------------------------
	// ---
	// --- SYNC
	// ---
	// --------------------------------------------------------------------------------------------------------------------------
	
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() { return msUpdater; }
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator(){

        public String getAuthority() { return "net.ixsaza.informant.data"; }

        public ContentProviderOperation getCreatedOperation(long recordID, BasePIOModel item) {
            // Stores the item's sync id on the row given by item.mLocalId and clears dirty.
            return ContentProviderOperation.newUpdate(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(item.mLocalId + "").build()).withValue("_sync_id", item.mUid).withValue("dirty", 0).build();
        }

        public ContentProviderOperation getUpdatedOperation(long recordID, BasePIOModel item) {
            return ContentProviderOperation.newUpdate(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(item.mLocalId + "").build()).withValue("dirty", 0).build();
        }

        public ContentProviderOperation getDeletedOperation(long recordID, String id) {
            // Removes the row only if it is still flagged deleted and has this sync id.
            return ContentProviderOperation.newDelete(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build()).withSelection("deleted=1 AND _sync_id=?", new String[]{ id }).build();
        }
    };
	
	
    public static void syncFolders(PIOSyncEngine sync){
        ContentResolver cr = sync.mCtx.getContentResolver();
        // A first sync skips both server and local delete lists.
        boolean firstSync = (sync.mAccount.mLastServerChange == 0);
 
        // get updates from server
        ArrayList<ModelPIOFolder> netFolders = PIONetUtils.getFolders(sync.mCtx, sync.mSessionInfo, sync.mAccount.mLastServerChange, sync.mErrorContext);
        
        // delete deleted folders
        if (!firstSync){
	        for(String id : PIONetUtils.getDeletedFolders(sync.mCtx, sync.mSessionInfo, sync.mAccount.mLastServerChange, sync.mErrorContext))
	            cr.delete(PIContract.PIFolders.CONTENT_URI, "_sync_id = ? AND folder_account_id=" + sync.mAccount.mId, new String[]{ id });
        }
        
        // save updates to device
        for(ModelPIOFolder netFolder : netFolders){
            // Matches on sync id within the current account only.
            Cursor query = cr.query(PIContract.PIFolders.CONTENT_URI, new String[]{ "_id" }, "_sync_id = ? AND folder_account_id=" + sync.mAccount.mId, new String[]{ netFolder.getUid() }, null);
            long id = 0;
            
            if (query != null){
                if (query.getCount() > 0){
                    query.moveToFirst();
                    id = query.getLong(0);
                } else{
                    // merge if title is identical
                    String title = netFolder.getTitle();
                    if (title != null){
                        Cursor title_query = cr.query(PIContract.PIFolders.CONTENT_URI, new String[]{ "_id" }, "folder_title=? AND folder_account_id=" + sync.mAccount.mId,  new String[]{ title }, null);
                        if (title_query != null){
                            if (title_query.getCount() > 0){
                                title_query.moveToFirst();
                                id = title_query.getLong(0);
                            }
                            title_query.close();
                        }
                    }
                }
                
                query.close();
            }
            
            ContentValues values = new ContentValues();
            netFolder.saveToDevice(values);
            // Ties the row to the account, which the queries above rely on for matching.
            values.put("folder_account_id", sync.mAccount.mId);
            
            Uri uri = PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            // An id of 0 means neither sync id nor title matched, so a new row is inserted.
            if (id == 0)
                cr.insert(uri, values);
            else
                cr.update(uri.buildUpon().appendPath(id + "").build(), values, null, null);
        }
        
        
        // send updates and deletes to server
        ArrayList<ParcelableEntity> addedFolders = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, sync.mAccount.mId);
        ArrayList<ModelPIOFolder> folders_request_added = new ArrayList<ModelPIOFolder>();
        ArrayList<ModelPIOFolder> folders_request_updated = new ArrayList<ModelPIOFolder>();
        ArrayList<String> deletedFolders = new ArrayList<String>();
        
        if (!firstSync){
            for(String del_id : SyncUtils.getDeletedFolders(cr, sync.mAccount.mId))
                deletedFolders.add(del_id);
        }
        
        for (ParcelableEntity addedFolder : addedFolders){
            ModelPIOFolder added_position = new ModelPIOFolder();
            // The new-or-not flag from loadFromDevice picks the add or update request.
            boolean is_new = added_position.loadFromDevice(addedFolder.getEntityValues());
            if (is_new)
                folders_request_added.add(added_position);
            else
                folders_request_updated.add(added_position);
        }
        
        
        // Sends deletes / updates / adds to the server
        PIONetUtils.deleteFolders(sync.mCtx, sync.mSessionInfo, deletedFolders, sync.mErrorContext, sync.mAccount.mId);
        PIONetUtils.addFolders(sync.mCtx, sync.mSessionInfo, folders_request_added, sync.mErrorContext, sync.mAccount.mId);
        PIONetUtils.updateFolders(sync.mCtx, sync.mSessionInfo, folders_request_updated, sync.mErrorContext, sync.mAccount.mId);
        
    }
	
}
