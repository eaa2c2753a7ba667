/*
 * Converts a tag between the server's JSON (title, color, icon) and one account's rows in the tags
 * provider, and runs the two-way tag sync. syncTags first applies server deletions and changed
 * tags to the device, matching rows by sync id and then by title among never-synced rows. It then
 * gathers the account's dirty and deleted rows and sends deletions, additions and updates.
 * loadFromDevice sorts each local row into addition or update by whether it has a sync id, and
 * msUpdater builds the operations that record a successful upload on the account's row.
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

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * A tag with title, colour and icon. Its server uid is the account's _sync_id in tags_sync, so
 * every device query goes through the tags URI with the account's id.
 */
public class ModelPIOTag extends BasePIOModel {
	public static final String JSON_TITLE = "title";
	public static final String JSON_COLOR = "color";
	public static final String JSON_ICON = "icon";

	/**
	 * Each field stays null when its key is absent; mColor holds the server form of the colour,
	 * converted with getDeviceColor and getServerColor.
	 */
	String mTitle;
	String mColor;
	String mIcon;

	public ModelPIOTag() {
	}

	public ModelPIOTag(PIJSONObject json) {
		super(json);
		// A read failure is logged and stops at that key, so the tag keeps whatever was read
		// before it.
		try {
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_COLOR))
				mColor = json.getString(JSON_COLOR);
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
			// A null or empty title goes out as "..." so the server never gets an empty one;
			// mTitle itself is left as it was.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_COLOR, mColor);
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
		return "tag";
	}

	/**
	 * The tags as the sync adapter of the account sees them.
	 */
	static Uri getTagsUri(long accountId) {
		return PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_id", "" + accountId).build();
	}

	public void saveToDevice(ContentValues values) {
		// dirty 0 marks the row as matching the server, so a row written during the download is
		// not sent back as a local change in the same sync.
		values.put("_sync_id", mUid);
		values.put("dirty", 0);
		values.put("tag_title", mTitle);
		values.put("tag_color", getDeviceColor(mColor));
		values.put("tag_icon", mIcon);
	}

	/**
	 * True when the tag has no server uid yet; it then gets a new one and is added on the server.
	 */
	public boolean loadFromDevice(ContentValues values) {
		mLocalId = values.getAsLong("_id");
		mUid = values.getAsString("_sync_id");
		boolean isNew = TextUtils.isEmpty(mUid);
		// A new uid is made on the device as PIA_ plus a random UUID; it goes up with the
		// addition, and msUpdater's created operation writes model.mUid into the row's _sync_id.
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();
		mTitle = values.getAsString("tag_title");
		Integer color = values.getAsInteger("tag_color");
		mColor = getServerColor(color == null ? 0 : color);
		mIcon = values.getAsString("tag_icon");
		return isNew;
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * The account's sync row of the tag takes the uid and is marked clean; a delete removes the
	 * account's row of a tag flagged deleted.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
		@Override
		public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model) {
			// Stores the uid sent with the addition and clears dirty, so the next sync finds the
			// row by _sync_id rather than adding it again.
			return ContentProviderOperation.newUpdate(getTagsUri(accountId).buildUpon().appendPath("" + model.mLocalId).build())
					.withValue("_sync_id", model.mUid).withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model) {
			return ContentProviderOperation.newUpdate(getTagsUri(accountId).buildUpon().appendPath("" + model.mLocalId).build())
					.withValue("dirty", 0).build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long accountId, String uid) {
			// A row with the same uid that is no longer flagged deleted is left in place.
			return ContentProviderOperation.newDelete(getTagsUri(accountId))
					.withSelection("deleted=1 AND _sync_id=?", new String[] { uid }).build();
		}

		@Override
		public String getAuthority() {
			return "net.ixsaza.informant.data";
		}
	};

	/**
	 * Server changes first (a tag is matched by uid, then by title), then the account's changed
	 * and deleted tags go up. The first sync exchanges no deletions.
	 */
	public static void syncTags(PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		long accountId = engine.mAccount.mId;
		Uri tagsUri = getTagsUri(accountId);
		// A last server change of 0 means no sync has finished yet; then deletions are skipped in
		// both directions.
		boolean initialSync = engine.mAccount.mLastServerChange == 0;

		ArrayList<ModelPIOTag> serverTags = PIONetUtils.getTags(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
		if (!initialSync) {
			ArrayList<String> deleted = PIONetUtils.getDeletedTags(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
			// Each server reply list is passed to engine.endSession before any device row changes.
			engine.endSession(deleted);
			for (String uid : deleted)
				cr.delete(tagsUri, "_sync_id=?", new String[] { uid });
		}
		engine.endSession(serverTags);

		for (ModelPIOTag tag : serverTags) {
			long id = 0;
			Cursor c = cr.query(tagsUri, new String[] { "_id" }, "_sync_id=?", new String[] { tag.getUid() }, null);
			if (c != null) {
				if (c.moveToFirst())
					id = c.getLong(0);
				c.close();
			}
			// An unmatched titled tag is joined to an unsynced local row of the same title (null
			// or empty _sync_id), so a tag made on both sides ends as one row. Example: server tag
			// Work with uid X and local unsynced row 7 titled Work: the uid query finds nothing,
			// this one returns 7, and row 7 is updated with _sync_id X.
			if (id == 0 && tag.mTitle != null) {
				c = cr.query(tagsUri, new String[] { "_id" }, "tag_title=? AND (_sync_id IS NULL OR _sync_id='')", new String[] { tag.mTitle }, null);
				if (c != null) {
					if (c.moveToFirst())
						id = c.getLong(0);
					c.close();
				}
			}
			ContentValues values = new ContentValues();
			tag.saveToDevice(values);
			if (id == 0) {
				// A new row whose colour came out as 0 gets one from Utils.getNewColor, given the
				// plain tags URI and column; updated rows keep the server's colour.
				if (values.getAsInteger("tag_color") == 0)
					values.put("tag_color", Utils.getNewColor(engine.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
				cr.insert(tagsUri, values);
			} else
				cr.update(tagsUri.buildUpon().appendPath("" + id).build(), values, null, null);
		}

		// The rows read next are those still dirty after the download, since every row written
		// above got dirty 0.
		engine.startSession();
		ArrayList<ModelPIOTag> added = new ArrayList<ModelPIOTag>();
		ArrayList<ModelPIOTag> updated = new ArrayList<ModelPIOTag>();
		ArrayList<String> deleted = new ArrayList<String>();
		if (!initialSync)
			deleted.addAll(SyncUtils.getDeletedTags(cr, accountId));
		for (ParcelableEntity entity : SyncUtils.getModifiedTags(cr, accountId)) {
			ModelPIOTag tag = new ModelPIOTag();
			if (tag.loadFromDevice(entity.getEntityValues()))
				added.add(tag);
			else
				updated.add(tag);
		}
		PIONetUtils.deleteTags(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, accountId);
		PIONetUtils.addTags(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, accountId);
		PIONetUtils.updateTags(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, accountId);
	}
}
