/*
 * Moves location rows between the device's locations table and the server in both directions,
 * translating the parent link. On the device a location points at its parent by parent_type and
 * parent_id, while on the server it points by the parent's uid in mItem. syncLocations drives the
 * exchange, calling saveToDevice for each server record and loadFromDevice for each dirty device
 * row. Both go through parentIndex to map uids and row ids with the engine's indexes, so those
 * indexes must be filled before a sync. Locations whose parent cannot be mapped are left out in
 * either direction.
 */
package net.ixsaza.pi3.sync.net.pio.model;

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

/**
 * A location of an event, task, context or task template (locations table, parent_type 0, 1, 2
 * and 5). mItem is the server uid of the parent, resolved through the engine's indexes.
 */
public class ModelPIOLocation extends BasePIOModel {
	public static final String JSON_ITEM = "item";
	public static final String JSON_TITLE = "title";
	public static final String JSON_DESC = "desc";
	public static final String JSON_LAT = "lat";
	public static final String JSON_LONG = "long";
	public static final String JSON_RADIUS = "radius";

	/**
	 * The parent_type values handled here; any other value has no index, so such rows are neither
	 * sent nor written.
	 */
	static final int PARENT_EVENT = 0;
	static final int PARENT_TASK = 1;
	static final int PARENT_CONTEXT = 2;
	static final int PARENT_TASK_TEMPLATE = 5;

	String mItem;
	String mTitle;
	String mDesc;
	double mLat;
	double mLong;
	double mRadius;

	public ModelPIOLocation() {
	}

	public ModelPIOLocation(PIJSONObject json) {
		super(json);
		try {
			if (json.has(JSON_ITEM))
				mItem = json.getString(JSON_ITEM);
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_DESC))
				mDesc = json.getString(JSON_DESC);
			if (json.has(JSON_LAT))
				mLat = json.getDouble(JSON_LAT);
			if (json.has(JSON_LONG))
				mLong = json.getDouble(JSON_LONG);
			if (json.has(JSON_RADIUS))
				mRadius = json.getDouble(JSON_RADIUS);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			json.put(JSON_ITEM, mItem);
			json.put(JSON_TITLE, mTitle);
			json.put(JSON_DESC, mDesc);
			json.put(JSON_LAT, mLat);
			json.put(JSON_LONG, mLong);
			json.put(JSON_RADIUS, mRadius);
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
		return "location";
	}

	static Uri syncUri() {
		return PIContract.PILocations.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	/**
	 * The index that holds the parents of a parent_type; null for other types.
	 */
	static BiMap<String, Long> parentIndex(PIOSyncEngine engine, int parentType) {
		switch (parentType) {
			case PARENT_EVENT:
				return engine.mEventIndex;
			case PARENT_TASK:
				return engine.mTaskIndex;
			case PARENT_CONTEXT:
				return engine.mContextIndex;
			case PARENT_TASK_TEMPLATE:
				return engine.mTaskTemplateIndex;
		}
		return null;
	}

	/**
	 * True when the row has no server uid yet (it then gets one). mItem stays null when the
	 * parent is not one of this account's.
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		// A row without a _sync_id has never reached the server: it gets a fresh PIA_ uid and is
		// reported as new, so the caller sends it as an addition rather than an update.
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();
		BiMap<String, Long> index = parentIndex(engine, cv.getAsInteger("parent_type"));
		long parentId = cv.getAsLong("parent_id");
		// The parent row id is turned back into a server uid by reverse lookup; a parent_type with
		// no index, or a parent missing from the index, leaves mItem null, and syncLocations then
		// skips the row.
		mItem = index != null && index.containsValue(parentId) ? index.getKeyByValue(parentId) : null;
		mTitle = cv.getAsString("title");
		mDesc = cv.getAsString("desc");
		mLat = cv.getAsDouble("lat");
		mLong = cv.getAsDouble("long");
		mRadius = cv.getAsDouble("radius");
		return isNew;
	}

	/**
	 * False when mItem is none of the account's events, tasks, contexts or task templates.
	 */
	public boolean saveToDevice(PIOSyncEngine engine, ContentValues cv) {
		// Indexes are tried in this fixed order and the first that knows mItem wins; for example
		// an mItem found only in the task index gives parent_type 1 and parent_id equal to that
		// task's row id.
		int[] types = { PARENT_EVENT, PARENT_TASK, PARENT_CONTEXT, PARENT_TASK_TEMPLATE };
		boolean found = false;
		for (int type : types) {
			BiMap<String, Long> index = parentIndex(engine, type);
			if (mItem != null && index != null && index.containsKey(mItem)) {
				cv.put("parent_type", type);
				cv.put("parent_id", index.get(mItem));
				found = true;
				break;
			}
		}
		// Nothing is put into cv for an unmapped parent, and the caller drops the location instead
		// of storing it without a parent.
		if (!found)
			return false;
		cv.put("_sync_id", mUid);
		// dirty 0 marks the row as matching the server, so the next upload pass does not send it
		// back.
		cv.put("dirty", 0);
		cv.put("title", mTitle);
		cv.put("desc", mDesc);
		cv.put("lat", mLat);
		cv.put("long", mLong);
		cv.put("radius", mRadius);
		return true;
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	static PIONetUtils.ContentProviderOperationCreator msUpdater = syncRowUpdater(syncUri());

	/**
	 * Server changes come down first, then the changed and deleted locations of this account's
	 * items go up. The first sync exchanges no deletions.
	 */
	public static void syncLocations(PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// A last-change time of 0 marks the first sync, in which deletions are neither fetched nor
		// sent; the same value is passed as since for the download.
		boolean initialSync = engine.mAccount.mLastServerChange == 0;
		long since = engine.mAccount.mLastServerChange;

		ArrayList<ModelPIOLocation> serverLocations = PIONetUtils.getLocations(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
		if (!initialSync) {
			ArrayList<String> deleted = PIONetUtils.getDeletedLocations(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
			engine.endSession(deleted);
			for (String uid : deleted)
				cr.delete(syncUri(), "_sync_id=?", new String[] { uid });
		}
		engine.endSession(serverLocations);

		for (ModelPIOLocation location : serverLocations) {
			ContentValues cv = new ContentValues();
			// saveToDevice returns false when the parent is unknown on this device, and such a
			// location is skipped.
			if (!location.saveToDevice(engine, cv))
				continue;
			long id = 0;
			Cursor c = cr.query(syncUri(), new String[] { "_id" }, "_sync_id=?", new String[] { location.getUid() }, null);
			if (c != null) {
				if (c.moveToFirst())
					id = c.getLong(0);
				c.close();
			}
			if (id == 0)
				cr.insert(syncUri(), cv);
			else
				cr.update(syncUri().buildUpon().appendPath("" + id).build(), cv, null, null);
		}

		engine.startSession();
		ArrayList<ModelPIOLocation> added = new ArrayList<ModelPIOLocation>();
		ArrayList<ModelPIOLocation> updated = new ArrayList<ModelPIOLocation>();
		ArrayList<String> deleted = new ArrayList<String>();
		// Dirty, not deleted rows are the local changes to upload; loadFromDevice sorts each into
		// added or updated, and rows whose parent is not indexed go into neither.
		Cursor c = cr.query(syncUri(), null, "dirty=1 AND deleted=0", null, null);
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				android.database.DatabaseUtils.cursorRowToContentValues(c, cv);
				ModelPIOLocation location = new ModelPIOLocation();
				boolean isNew = location.loadFromDevice(engine, cv);
				if (location.mItem != null)
					(isNew ? added : updated).add(location);
			}
			c.close();
		}
		if (!initialSync) {
			// Deleted rows without a _sync_id never reached the server; a deleted row is reported
			// only when its parent_type has an index and its parent id is in it.
			c = cr.query(syncUri(), new String[] { "_sync_id", "parent_type", "parent_id" }, "deleted=1 AND _sync_id IS NOT NULL", null, null);
			if (c != null) {
				while (c.moveToNext()) {
					BiMap<String, Long> index = parentIndex(engine, c.getInt(1));
					if (index != null && index.containsValue(c.getLong(2)))
						deleted.add(c.getString(0));
				}
				c.close();
			}
		}
		// Uploads run as deletions, then additions, then updates, and all three are called even
		// with empty lists.
		PIONetUtils.deleteLocations(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addLocations(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateLocations(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, engine.mAccount.mId);
	}
}
