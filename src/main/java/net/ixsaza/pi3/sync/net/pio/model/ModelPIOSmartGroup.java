/*
 * Syncs smart groups between the device's smart group table and the server, with no link
 * translation: title, entity, predicate and icon pass through as they are. syncSmartGroups first
 * applies server deletions and writes downloaded groups with saveToDevice. It then reads dirty and
 * deleted rows with loadFromDevice and uploads them. loadFromDevice and saveToDevice take no
 * engine, since no index is needed to map these fields.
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
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * A smart group: title, entity ("Task"), icon and its predicate in the format of
 * net.ixsaza.pi3.data.model.ModelSmartGroup, sent and stored as it is. The provider makes
 * predicate_parsed from the predicate when a smart group is written.
 */
public class ModelPIOSmartGroup extends BasePIOModel {
	public static final String JSON_TITLE = "title";
	public static final String JSON_ENTITY = "entity";
	public static final String JSON_PREDICATE = "predicate";
	public static final String JSON_ICON = "icon";

	String mTitle;
	String mEntity;
	String mPredicate;
	String mIcon;

	public static final String[] PROJECTION_SMART_GROUP = { "_id", "_sync_id", "title", "entity", "predicate", "icon" };

	public ModelPIOSmartGroup() {
	}

	public ModelPIOSmartGroup(PIJSONObject json) {
		super(json);
		try {
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_ENTITY))
				mEntity = json.getString(JSON_ENTITY);
			if (json.has(JSON_PREDICATE))
				mPredicate = json.getString(JSON_PREDICATE);
			if (json.has(JSON_ICON))
				mIcon = json.getString(JSON_ICON);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			// An empty title is sent as "...", while saveToDevice stores an absent title as an
			// empty string and an absent entity as "Task".
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_ENTITY, mEntity);
			json.put(JSON_PREDICATE, mPredicate);
			json.put(JSON_ICON, mIcon);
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
		return "smartGroup";
	}

	static Uri syncUri() {
		return PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	public boolean loadFromDevice(ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		// A group without a _sync_id has never been uploaded: it gets a fresh PIA_ uid and counts
		// as an addition.
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();
		mTitle = cv.getAsString("title");
		mEntity = cv.getAsString("entity");
		mPredicate = cv.getAsString("predicate");
		mIcon = cv.getAsString("icon");
		return isNew;
	}

	public void saveToDevice(ContentValues cv) {
		cv.put("_sync_id", mUid);
		// dirty 0 keeps the downloaded state from being sent back in the upload pass.
		cv.put("dirty", 0);
		cv.put("title", mTitle == null ? "" : mTitle);
		cv.put("entity", TextUtils.isEmpty(mEntity) ? "Task" : mEntity);
		cv.put("predicate", mPredicate);
		cv.put("icon", mIcon);
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * Created once when the class loads and returned by getUpdater to every caller.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = syncRowUpdater(syncUri());

	/**
	 * Server changes come down (a smart group is matched by uid, then by title), then the changed
	 * and deleted ones go up. The first sync exchanges no deletions.
	 */
	public static void syncSmartGroups(PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// A last-change time of 0 marks the first sync, in which no deletions are fetched or sent;
		// the same value is passed as since.
		boolean initialSync = engine.mAccount.mLastServerChange == 0;
		long since = engine.mAccount.mLastServerChange;

		ArrayList<ModelPIOSmartGroup> serverGroups = PIONetUtils.getSmartGroups(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
		if (!initialSync) {
			ArrayList<String> deleted = PIONetUtils.getDeletedSmartGroups(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
			engine.endSession(deleted);
			// Deletions are applied by uid before the downloaded groups are written.
			for (String uid : deleted)
				cr.delete(syncUri(), "_sync_id=?", new String[] { uid });
		}
		engine.endSession(serverGroups);

		for (ModelPIOSmartGroup group : serverGroups) {
			long id = 0;
			Cursor c = cr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { group.getUid() }, null);
			if (c != null) {
				if (c.moveToFirst())
					id = c.getLong(0);
				c.close();
			}
			// A group with an unknown uid takes over a not yet uploaded local group with the same
			// title, if there is one, instead of adding a second row; saveToDevice then gives that
			// row the server uid.
			if (id == 0 && group.mTitle != null) {
				c = cr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] { "_id" }, "_sync_id IS NULL AND title=?", new String[] { group.mTitle }, null);
				if (c != null) {
					if (c.moveToFirst())
						id = c.getLong(0);
					c.close();
				}
			}
			ContentValues cv = new ContentValues();
			group.saveToDevice(cv);
			// With no match by uid or title the group is inserted; otherwise the matched row is
			// updated through its id appended to the sync URI.
			if (id == 0)
				cr.insert(syncUri(), cv);
			else
				cr.update(syncUri().buildUpon().appendPath("" + id).build(), cv, null, null);
		}

		engine.startSession();
		ArrayList<ModelPIOSmartGroup> added = new ArrayList<ModelPIOSmartGroup>();
		ArrayList<ModelPIOSmartGroup> updated = new ArrayList<ModelPIOSmartGroup>();
		ArrayList<String> deleted = new ArrayList<String>();
		// Dirty, not deleted rows are the local changes; each goes up as an addition when
		// loadFromDevice had to create its uid, and as an update otherwise.
		Cursor c = cr.query(syncUri(), PROJECTION_SMART_GROUP, "dirty=1 AND deleted=0", null, null);
		if (c != null) {
			ParcelableEntityIterator it = PIContract.PISmartGroupEntity.newEntityIterator(c);
			while (it.hasNext()) {
				ParcelableEntity entity = it.next();
				ModelPIOSmartGroup group = new ModelPIOSmartGroup();
				(group.loadFromDevice(entity.getEntityValues()) ? added : updated).add(group);
			}
			it.close();
		}
		if (!initialSync) {
			// Only deleted rows that have a uid were ever on the server, so only those are
			// reported.
			c = cr.query(syncUri(), new String[] { "_sync_id" }, "deleted=1 AND _sync_id IS NOT NULL", null, null);
			if (c != null) {
				while (c.moveToNext())
					deleted.add(c.getString(0));
				c.close();
			}
		}
		// Uploads run as deletions, then additions, then updates.
		PIONetUtils.deleteSmartGroups(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addSmartGroups(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateSmartGroups(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, engine.mAccount.mId);
	}
}
