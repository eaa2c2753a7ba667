/*
 * Keeps one contact as vCard text and syncs the local PI contacts provider with the server in both
 * directions. syncContacts pulls entries changed since the account's last server change and
 * deletes rows the server reports deleted. It matches each pulled entry to a local row by sync id,
 * or else by identical vCard text, and inserts or updates that row. It then collects dirty and
 * deleted local rows and posts them. loadFromDevice and saveToDevice convert between a provider
 * row and the model. msUpdater builds the operations that store a sync id, clear the dirty flag or
 * remove a row flagged deleted.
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
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Manages the local data for a PI Contact. Includes static helpers for
 * synchronizing data lists with the server.
 * 
 */
public class ModelPIOContact extends BasePIOModel
{
    public static final String JSON_VCARD = "vCard";

    // Local mirror of db fields
    String mVCard;

    public ModelPIOContact()
	{
	}

    public ModelPIOContact(PIJSONObject json)
    {
        // The base constructor reads the shared fields first. A missing vCard key leaves mVCard
        // null, and a read failure is only logged, so the object is still built.
        super(json);
        try {
            if (json.has(JSON_VCARD)) {
                mVCard = json.getString(JSON_VCARD);
            }
        }
        catch (Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    @Override
    public PIJSONObject toJson()
    {
        // Extends the base JSON; if the put fails, the error is logged and the JSON is returned
        // without the vCard.
        PIJSONObject json = super.toJson();
        try {
            json.put(JSON_VCARD, mVCard);
	    }
        catch (Exception e) {
            Log.e("PIA3", "", e);
	    }
        return json;
    }

    @Override
    public String getLogType()
    {
        return "contact";
    }

    @Override
    public String getLogName()
    {
        // A null or empty vCard logs as [empty], and anything of 20 or more characters is cut to
        // its first 20. For example, a 35-character vCard logs only characters 0 to 19.
        return TextUtils.isEmpty(mVCard) ? "[empty]" : 
            mVCard.length() < 20 ? mVCard : mVCard.substring(0, 20);
    }

    //-------------------------------------------------------------------------
    // data helpers
    //-------------------------------------------------------------------------

	// Fields we work with (we don't care about extras)
    public static final String[] PROJECTION_CONTACT = new String[] {
        "_id",
        "_sync_id",
        "vcard",
        "createdDate",
	};

    // Maps each sync ID to its local row ID
    public static BiMap<String, Long> buildContactIndex(ContentResolver cr)
    {
        // Only the sync id and row id columns are read, in that order. There is no selection, so
        // every row the provider returns goes into the index.
        return SyncUtils.buildIndexAndCloseCursor(cr.query(
                                PIContract.PIContacts.CONTENT_URI, 
                                new String[] {
                                    "_sync_id",
                                    "_id"
                                },
                                null, 
                                null, 
                                null));
    }

    /**
     * A single shared, stateless builder of provider operations for contact rows. Every operation
     * uses the URI with caller_is_syncadapter=true, the same flag syncContacts puts on its inserts
     * and updates.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = 
        new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public String getAuthority() {
            return "net.ixsaza.informant.data";
        }

        @Override
        public ContentProviderOperation getCreatedOperation(long updatedId, BasePIOModel entry) {
             // Used for newly created entries. It writes the entry's uid, which is the PIA_ id
             // made in loadFromDevice when the row had none, into _sync_id and clears dirty. The
             // row is addressed by entry.mLocalId rather than updatedId.
             return ContentProviderOperation
                .newUpdate(
                    PIContract.PIContacts.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath(""+entry.mLocalId)
                        .build())
                .withValue("_sync_id", entry.mUid)
                .withValue("dirty", 0)
                .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long updatedId, BasePIOModel entry) {
            // An existing entry already has its sync id stored, so only the dirty flag is cleared
            // on the row at entry.mLocalId.
            return ContentProviderOperation
                .newUpdate(
                    PIContract.PIContacts.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath(""+entry.mLocalId)
                        .build())
                .withValue("dirty", 0)
                .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long updatedId, String syncId) {
            // Removes the row only while it is still flagged deleted=1 with this sync id; a row
            // whose deleted flag has been cleared by then is kept.
            return ContentProviderOperation
                .newDelete(
                           PIContract.PIContacts.CONTENT_URI
                           .buildUpon()
                           .appendQueryParameter("caller_is_syncadapter", "true")
                           .build())
                .withSelection("deleted=1 AND _sync_id=?", 
                               new String[] { syncId } )
                .build();
        }
    };
   
	/**
	 * Returns the one shared creator instead of a new one per call.
	 */
	public static PIONetUtils.ContentProviderOperationCreator getUpdater()
    {
        return msUpdater;
    }
    
    //-------------------------------------------------------------------------
    // device data mapping
    //-------------------------------------------------------------------------

	/**
	 * Takes some (possibly null) values from a device cursor and maps them
	 * into this object.
	 * @returns true if it appears this came from the device and should be 
     *      added; false if it's pulled from the server and should be updated
	 */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv)
    {
        // A missing or empty _sync_id marks a row never sent to the server. Such a row gets a new
        // uid, "PIA_" plus a random UUID, which getCreatedOperation later writes back into
        // _sync_id.
        mLocalId = cv.getAsLong("_id");

        mUid = cv.getAsString("_sync_id");
        // This first bit is true if it really is undefined.
        boolean isNew = TextUtils.isEmpty(mUid);
        if (isNew) {
            mUid = "PIA_" + UUID.randomUUID().toString();
        }

        // The vcard value is copied as it is and may be null.
        mVCard = cv.getAsString("vcard");

        return isNew;
    }

	/**
	 * Places data into ContentValues object from local data structure.
	 */
    public void saveToDevice(PIOSyncEngine engine, ContentValues cv)
    {
        // Writes only the sync id, dirty and vcard. createdDate is never set here, which is why
        // syncContacts adds it before an insert.
        cv.put("_sync_id", mUid);
        cv.put("dirty", 0);   // Clear 'dirty' field

        cv.put("vcard", mVCard);
    }     

    //-------------------------------------------------------------------------
    // syncing
    //-------------------------------------------------------------------------

    public static void syncContacts(PIOSyncEngine engine)
    {
        ContentResolver cr = engine.mCtx.getContentResolver();

        // Tell sync if we're doing a first sync to local db
        boolean isNewBase = (engine.mAccount.mLastServerChange == 0);

        // Retrieve changed data from server into list 
        ArrayList<ModelPIOContact> serverEntries =
            PIONetUtils.getContacts(engine.mCtx, 
                                    engine.mSessionInfo, 
                                    engine.mAccount.mLastServerChange, 
                                    engine.mErrorContext);

        // Process deletions from server *before* we add & update items in db.
        if (!isNewBase) {
            // Skipped when mLastServerChange is 0, since a first sync has no earlier local state
            // to prune. Each uid the server reports deletes every local row with that sync id.
            for (String deletedUid : PIONetUtils.getDeletedContacts(
                                            engine.mCtx, 
                                            engine.mSessionInfo, 
                                            engine.mAccount.mLastServerChange, 
                                            engine.mErrorContext)) {
                cr.delete(
                    PIContract.PIContacts.CONTENT_URI,
                    "_sync_id = ?",
                    new String[] { deletedUid });
            }
        }

        // All processing for this session's data done.

        engine.endSession(serverEntries);

        /* For each item:
         * Perform a sync_id lookup to find the local item.
         * For cases where we didn't save the sync_id value, but
         *   local data does match the one we're trying to add,
         *   do an identity lookup.
         * Set the sync_id field to the server value.
         * Update or insert.
         */
        for (ModelPIOContact entry : serverEntries) {
            // Looks up the row by server uid. If that cursor is empty, it falls back to a row with
            // the exact same vcard text, and the first row of either query wins. If the first
            // cursor is null, no fallback runs and id stays 0, so the entry is inserted.
            Cursor c = cr.query(PIContract.PIContacts.CONTENT_URI,
                    new String[] { "_id" },
                    "_sync_id = ?",
                    new String[] { entry.getUid() },
                    null);

            // 0 stands for no local match and selects the insert branch below.
            long id = 0;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                }
                else {
                    // Just in case 
                    Cursor byVCard = cr.query(PIContract.PIContacts.CONTENT_URI,
                                 new String[] { "_id" },
                                 "vcard=?",
                                 new String[] { entry.mVCard }, 
                                 null);
                    if (byVCard != null) {
                        if (byVCard.getCount() > 0) {
                            byVCard.moveToFirst();
                            id = byVCard.getLong(0);
                        }
                        byVCard.close();
                    }
                }
                c.close();
            }

            ContentValues cv = new ContentValues();
            // saveToDevice writes dirty=0, so rows written from server data are not picked up
            // later by getModifiedContacts, as long as the provider keeps that value.
            entry.saveToDevice(engine, cv);
            // Inserts and updates both go through the sync adapter URI; an update appends the
            // matched row id as a path segment.
            Uri uri = PIContract.PIContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build();

            // local item add/update db
            if (id == 0) {
                // Only new rows get createdDate, taken from the server's last-updated time when it
                // is nonzero. Updates never touch a stored createdDate because cv never holds it.
                if (cv.get("createdDate") == null) {
                    if (entry.mLastUpdated != 0) {
                        cv.put("createdDate", entry.mLastUpdated);
                    }
                }
                uri = cr.insert(uri, cv);
                if (uri != null) {
                    // The new row id is parsed from the last segment of the returned URI, so a URI
                    // ending in /42 gives 42; a null URI leaves id at 0.
                    id = Long.parseLong(uri.getLastPathSegment());
                }
            }
            else {
                cr.update(uri.buildUpon().appendPath(""+id).build(), cv, null, null);
            }
        }
        
        // Retrieve data to post up to the server
        engine.startSession();

        // Runs after all server data has been applied and engine.startSession has been called.
        // Dirty rows are read first, and local deletions are collected and posted only when this
        // is not a first sync.
        ArrayList<ParcelableEntity> localEntries = getModifiedContacts(cr);
        ArrayList<String> deletedEntrySyncIds = new ArrayList<String>();
        if (!isNewBase) {
            for (String id : getDeletedContacts(cr)) {
                deletedEntrySyncIds.add(id);
            }
            PIONetUtils.deleteContacts(engine.mCtx, 
                                       engine.mSessionInfo, 
                                       deletedEntrySyncIds,
                                       engine.mErrorContext,
                                       engine.mAccount.mId);
        }
        ArrayList<ModelPIOContact> addedEntries = new ArrayList<ModelPIOContact>();
        ArrayList<ModelPIOContact> updatedEntries = new ArrayList<ModelPIOContact>();
        // loadFromDevice splits the dirty rows. Rows with no sync id get a new PIA_ uid and go to
        // addContacts, and the rest go to updateContacts; deletions are posted before both.
        for (ParcelableEntity e : localEntries) {
            ModelPIOContact entry = new ModelPIOContact();
            boolean isNew = entry.loadFromDevice(engine, e.getEntityValues());
            if (isNew) {
                addedEntries.add(entry);
            }
            else {
                updatedEntries.add(entry);
            }
        }
        PIONetUtils.addContacts(engine.mCtx, 
                                engine.mSessionInfo,
                                addedEntries,
                                engine.mErrorContext,
                                engine.mAccount.mId);
        PIONetUtils.updateContacts(engine.mCtx, 
                                   engine.mSessionInfo,
                                   updatedEntries,
                                   engine.mErrorContext,
                                   engine.mAccount.mId);
    }

    /*
     * Extracts entries marked as dirty 
     */
    public static ArrayList<ParcelableEntity> getModifiedContacts(
                                                    ContentResolver cr)
    {        
        // Selects rows that are dirty but not deleted, reading only the PROJECTION_CONTACT
        // columns. Each row becomes a ParcelableEntity through the contract's entity iterator,
        // which is closed afterwards, and a null cursor yields an empty list.
        ArrayList<ParcelableEntity> list = new ArrayList<ParcelableEntity>();

        Cursor c = cr.query(PIContract.PIContacts.CONTENT_URI
                                        .buildUpon()
                                        .appendQueryParameter("caller_is_syncadapter", "true")
                                        .build(),
                            PROJECTION_CONTACT,
                            "dirty = 1 AND deleted = 0",
                            null, 
                            null);
        if (c != null) {
            ParcelableEntityIterator it = PIContract.PIContactEntity.newEntityIterator(c);
            while (it.hasNext()) {
                list.add(it.next());
            }
            it.close();
        }

        return list;
    }
    
    /*
     * Extracts sync IDs of deleted entries
     */
    public static ArrayList<String> getDeletedContacts(ContentResolver cr)
    {
        // Collects the sync id of every row flagged deleted, including rows never posted, whose
        // _sync_id may be empty or null. A null cursor or no matching rows gives an empty list.
        ArrayList<String> list = new ArrayList<String>();

        Cursor c = cr.query(PIContract.PIContacts.CONTENT_URI
                                   .buildUpon()
                                   .appendQueryParameter("caller_is_syncadapter", "true")
                                   .build(),
                            new String[] { "_sync_id" },
                            "deleted = 1",
                            null, 
                            null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    list.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
        }

        return list;
    }
}
