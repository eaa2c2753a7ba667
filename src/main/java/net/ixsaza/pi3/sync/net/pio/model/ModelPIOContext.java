/*
 * Keeps one context (title, ordering number, icon, latitude, longitude, radius) and syncs the
 * account's contexts between the local PI provider and the server. syncContexts first applies
 * server changes made since the account's last server change. It runs deletions, then matches each
 * pulled entry to a local row of the same account by sync id, or else by title, and inserts or
 * updates that row. It then reads the account's dirty and deleted rows and posts deletions,
 * additions and updates, in that order. loadFromDevice and saveToDevice convert between provider
 * rows and the model. msUpdater builds the operations that store sync ids, clear dirty flags or
 * remove rows flagged deleted.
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

/**
 * Manages the data for a JSON Context for transmission
 * to the PI server.
 */
public class ModelPIOContext extends BasePIOModel
{
    public static final String JSON_TITLE = "title";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_ICON = "icon";
    public static final String JSON_LAT = "lat";
    public static final String JSON_LONG = "long";
    public static final String JSON_RADIUS = "radius";

    // Local mirror of db fields
    String mTitle;
    int mSeq;
    String mIcon;
    double mLat;
    double mLong;
    /**
     * The radius is held as a float, so doubles from JSON or the provider are narrowed.
     */
    float mRadius;

    public ModelPIOContext()
	{
	}

    public ModelPIOContext(PIJSONObject json)
    {
        // The base fields are read first, and each own field only when its key is present, so
        // absent keys leave null or 0. An exception stops the remaining reads and is only logged.
        // The icon is converted by PIOUtils.iconServerToDevice, and the radius is narrowed from
        // double to float.
        super(json);
        try {
            if (json.has(JSON_TITLE)) {
                mTitle = json.getString(JSON_TITLE);
            }
            if (json.has(JSON_SEQ)) {
                mSeq = json.getInt(JSON_SEQ);
            }
            if (json.has(JSON_ICON)) {
                mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));
            }
            if (json.has(JSON_LAT)) {
                mLat = json.getDouble(JSON_LAT);
            }            
            if (json.has(JSON_LONG)) {
                mLong = json.getDouble(JSON_LONG);
            }
            if (json.has(JSON_RADIUS)) {
                mRadius = (float) json.getDouble(JSON_RADIUS);
            }
        }
        catch (Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    @Override
    public String getLogType()
    {
        return "context";
    }

    @Override
    public String getLogName()
    {
        // Returns null when no title was loaded; getTitle is the null-safe form.
        return mTitle;
    }

    //-------------------------------------------------------------------------
    // data helpers
    //-------------------------------------------------------------------------    

	// Fields we work with (we don't care about extras)
    public static final String[] PROJECTION_CONTEXT = new String[] {
        "_id",
        "_sync_id",
        "context_title",
        "seq",
        "context_icon",
        "lat",
        "long",
        "radius",
	};

    /**
     * Works as the contact builder does, but against the contexts URI. Created entries get their
     * uid stored and dirty cleared, and updated entries only have dirty cleared; both are
     * addressed by entry.mLocalId. A delete applies only while the row is still flagged deleted
     * with that sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = 
        new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public String getAuthority() {
            return "net.ixsaza.informant.data";
        }

        @Override
        public ContentProviderOperation getCreatedOperation(long updatedId, BasePIOModel entry) {
             return ContentProviderOperation
                .newUpdate(
                    PIContract.PIContexts.CONTENT_URI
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
            return ContentProviderOperation
                .newUpdate(
                    PIContract.PIContexts.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath(""+entry.mLocalId)
                        .build())
                .withValue("dirty", 0)
                .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long updatedId, String syncId) {
            return ContentProviderOperation
                .newDelete(
                           PIContract.PIContexts.CONTENT_URI
                           .buildUpon()
                           .appendQueryParameter("caller_is_syncadapter", "true")
                           .build())
                .withSelection("deleted=1 AND _sync_id=?", 
                               new String[] { syncId } )
                .build();
        }
    };
    
	public static PIONetUtils.ContentProviderOperationCreator getUpdater()
    {
        return msUpdater;
    }
    
    //-------------------------------------------------------------------------
    // syncing
    //-------------------------------------------------------------------------

    public static void syncContexts(PIOSyncEngine engine)
    {
        ContentResolver cr = engine.mCtx.getContentResolver();

        // Tell sync if we're doing a first sync to local db
        boolean isNewBase = (engine.mAccount.mLastServerChange == 0);

        // Retrieve changed data from server into list 
        ArrayList<ModelPIOContext> serverEntries =
            PIONetUtils.getContexts(engine.mCtx, 
                                    engine.mSessionInfo, 
                                    engine.mAccount.mLastServerChange, 
                                    engine.mErrorContext);

        // Process deletions from server *before* we add & update items in db.
        if (!isNewBase) {
            // Skipped on a first sync. Each reported id deletes only rows of this account with
            // that sync id, since the account id is concatenated into the selection.
            for (String id : PIONetUtils.getDeletedContexts(
                                            engine.mCtx, 
                                            engine.mSessionInfo,
                                            engine.mAccount.mLastServerChange, 
                                            engine.mErrorContext)) {
                cr.delete(
                    PIContract.PIContexts.CONTENT_URI,
                    "_sync_id = ? AND context_account_id=" 
                        + engine.mAccount.mId, 
                    new String[] { id });
            }
        }

        /* For each item:
         * Perform a sync_id lookup to find the local item.
         * For cases where we didn't save the sync_id value, but
         *   local data does match the one we're trying to add,
         *   do a title lookup.
         * Set the sync_id field to the server value.
         * Update or insert.
         */
        for (ModelPIOContext entry : serverEntries) {
            // Matches by sync id within the account. If nothing matches, it falls back to a row of
            // the same account with the same title, using getTitle so a null title is passed as an
            // empty string. The first row found wins, and a null cursor leaves id at 0, which
            // means insert.
            Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI,
                    new String[] { "_id" },
                    "_sync_id = ? AND context_account_id=" 
                    + engine.mAccount.mId,
                    new String[] { entry.getUid() },
                    null);

            long id = 0;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                }
                else {
                    // Just in case 
                    Cursor byTitle = cr.query(PIContract.PIContexts.CONTENT_URI,
                                 new String[] { "_id" },
                                 "context_title=? AND context_account_id=" 
                                 + engine.mAccount.mId,
                                 new String[] { entry.getTitle() }, 
                                 null);
                    if (byTitle != null) {
                        if (byTitle.getCount() > 0) {
                            byTitle.moveToFirst();
                            id = byTitle.getLong(0);
                        }
                        byTitle.close();
                    }
                }
                c.close();
            }

            ContentValues cv = new ContentValues();
            // saveToDevice clears dirty but sets no account, so context_account_id is added here
            // to tie both inserts and updates to this account.
            entry.saveToDevice(cv);
            cv.put("context_account_id", engine.mAccount.mId);
            Uri uri = PIContract.PIContexts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build();
            // local item add/update db
            if (id == 0) {
                // Unmatched entries become new rows of this account, and the returned URI is not
                // kept.
                cr.insert(uri, cv);
            }
            else {
                cr.update(uri.buildUpon().appendPath(""+id).build(), cv, null, null);
            }
        }

        // Send deleted, new & updated items up to the server
        ArrayList<ParcelableEntity> localEntries = 
            SyncUtils.getModifiedContexts(cr, 
                                          PROJECTION_CONTEXT, engine.mAccount.mId);
        // Dirty rows of the account come from SyncUtils.getModifiedContexts with the
        // PROJECTION_CONTEXT columns. Deleted sync ids are gathered only after a first sync, so on
        // a first sync deleteContexts receives an empty list.
        ArrayList<ModelPIOContext> addedEntries = new ArrayList<ModelPIOContext>();
        ArrayList<ModelPIOContext> updatedEntries = new ArrayList<ModelPIOContext>();
        ArrayList<String> deletedEntrySyncIds = new ArrayList<String>();
        if (!isNewBase) {
            for (String id : SyncUtils.getDeletedContexts(cr, engine.mAccount.mId)) {
                deletedEntrySyncIds.add(id);
            }
        }
        // Rows without a sync id get a new PIA_ uid and are posted as additions; the rest are
        // posted as updates.
        for (ParcelableEntity e : localEntries) {
                ModelPIOContext entry = new ModelPIOContext();
                boolean isNew = entry.loadFromDevice(e.getEntityValues());
                if (isNew) {
                    addedEntries.add(entry);
                }
                else {
                    updatedEntries.add(entry);
                }
        }
        // Deletions go up first, then additions, then updates, each call carrying the account id.
        PIONetUtils.deleteContexts(engine.mCtx, 
                                   engine.mSessionInfo, 
                                   deletedEntrySyncIds,
                                   engine.mErrorContext,
                                   engine.mAccount.mId);
        PIONetUtils.addContexts(engine.mCtx, 
                                engine.mSessionInfo,
                                addedEntries,
                                engine.mErrorContext,
                                engine.mAccount.mId);
        PIONetUtils.updateContexts(engine.mCtx, 
                                   engine.mSessionInfo,
                                   updatedEntries,
                                   engine.mErrorContext,
                                   engine.mAccount.mId);
    }

    //-------------------------------------------------------------------------
    // domain object type mapping & control
    //-------------------------------------------------------------------------

    public String getTitle()
    {
        // Gives an empty string in place of a null title, which the title lookup in syncContexts
        // uses as its selection argument.
        return mTitle == null ? "" : mTitle;
    }

    //-------------------------------------------------------------------------
    // JSON mapping
    //-------------------------------------------------------------------------

    @Override
    public PIJSONObject toJson()
    {
        PIJSONObject json = super.toJson();
        try {
            // A null or empty title is sent as "...", so the JSON title is never blank; the other
            // fields are written as they are held.
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            json.put(JSON_SEQ, mSeq);
            json.put(JSON_ICON, mIcon);
            json.put(JSON_LAT, mLat);
            json.put(JSON_LONG, mLong);
            json.put(JSON_RADIUS, mRadius);
        }
        catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        return json;
    }

    //-------------------------------------------------------------------------
    // device data mapping
    //-------------------------------------------------------------------------

    /*
	 * Places data into ContentValues object from local data structure.
	 */
    public void saveToDevice(ContentValues cv)
    {
        // Writes every mirrored field plus the sync id and dirty=0; the caller adds the account
        // id.
        cv.put("_sync_id", mUid);
        cv.put("context_title", mTitle);
        cv.put("context_icon", mIcon);
        cv.put("seq", mSeq);
        cv.put("lat", mLat);
        cv.put("long", mLong);
        cv.put("radius", mRadius);
        cv.put("dirty", 0);   // Clear 'dirty' field
    }     

    /*
	 * Takes some (possibly null) values from a device row and maps them
	 * into this object.
     * Returns 'true' if it's pulled from the device (new for the server) and
     * false if it's already been loaded to the server.
	 */
    public boolean loadFromDevice(ContentValues cv)
    {
        // A missing or empty _sync_id marks a row never sent to the server. Such a row gets a uid
        // of "PIA_" plus a random UUID, which getCreatedOperation later stores in the row.
        mLocalId = cv.getAsLong("_id");

        mUid = cv.getAsString("_sync_id");
        boolean isNew = TextUtils.isEmpty(mUid);
        if (isNew) {
            mUid = "PIA_" + UUID.randomUUID().toString();
        }

        mTitle = cv.getAsString("context_title");
        mIcon = cv.getAsString("context_icon");
        // seq, lat, long and radius are unboxed into primitives, so they must be present and
        // non-null or a NullPointerException is thrown. Title and icon may be null.
        mSeq = cv.getAsInteger("seq");
        mLat = cv.getAsDouble("lat");
        mLong = cv.getAsDouble("long");
        mRadius = cv.getAsFloat("radius");

        return isNew;
    }
}
