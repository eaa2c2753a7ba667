/*
 * Keeps the account's local folder rows and the server's folder list in step, working through
 * parent's shared state (content resolver, account row, server account info, access token and
 * error context) in a fixed order. First, local folders that have never been uploaded are added on
 * the server, and the returned id is stored locally. After the first sync, local deletions are
 * sent and the rows purged. When the server reports folder edits newer than the last sync, the
 * full server list is pulled: a dirty local title wins, otherwise server values overwrite, and
 * server-absent rows are deleted. Remaining dirty folders with a server id are then pushed as
 * edits.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModelToodledoFolder {

	/**
	 * Each key serves both as the JSON key read by the JSON constructor and as the request
	 * parameter name written by toParams.
	 */
	public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "name";

    /**
     * Columns requested for modified folders; the private constructor reads _sync_id and
     * folder_title from rows fetched with it.
     */
    public static final String[] PROJECTION_FOLDER = new String[] { 
    	"_id", 
    	"_sync_id",
    	"folder_title"
    };

    String mUid;
    String mTitle;

    /**
     * Builds a folder from a local row; mUid is empty or null when the folder has never been
     * uploaded.
     */
    private ModelToodledoFolder(ContentValues cv) {
    	mUid = cv.getAsString("_sync_id");
    	mTitle = cv.getAsString("folder_title");
	}

	/**
	 * If a key is missing, the exception is swallowed and any field not yet read stays null.
	 */
	public ModelToodledoFolder(JSONObject inputJson) {
		try {
			mUid = inputJson.getString(FIELD_ID);
			mTitle = inputJson.getString(FIELD_TITLE);
		} catch (Exception e) {}
	}

	/**
	 * The id is left out for a folder without a server id, so an add request carries only the name
	 * while edit requests also name the folder.
	 */
	ArrayList<BasicNameValuePair> toParams() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(mUid)) {
			params.add(new BasicNameValuePair(FIELD_ID, mUid));
		}
		params.add(new BasicNameValuePair(FIELD_TITLE, mTitle));

		return params;
	}

	/**
	 * Marks the row clean because the values come from the server; _sync_id is only put when
	 * known, so an update leaves an existing id untouched.
	 */
	ContentValues toCV(long folderAccountId) {
		ContentValues cv = new ContentValues();
    	if (!TextUtils.isEmpty(mUid)) {
    		cv.put("_sync_id", mUid);
    	}
		cv.put("folder_title", mTitle);
		cv.put("dirty", 0);
		cv.put("folder_account_id", folderAccountId);

		return cv;
	}

	public static void syncFolders(ToodledoSyncEngine parent) {
		ContentResolver resolver = parent.mCtx.getContentResolver();

		// A last server change of 0 means the account has never synced, so pending local deletions
		// are not sent on that run.
		boolean isFirstSync = parent.mAccount.mLastServerChange == 0;

		if (true) {
			// Only rows without a sync id are handled here; dirty rows that already have one are
			// pushed in the last block.
			for (ParcelableEntity entity : SyncUtils.getModifiedFolders(resolver, PROJECTION_FOLDER, parent.mAccount.mId)) {
				ContentValues cv = entity.getEntityValues();
				String syncId = cv.getAsString("_sync_id");
				if (TextUtils.isEmpty(syncId)) {
					ModelToodledoFolder folder = new ModelToodledoFolder(cv);
					// An empty result leaves the row dirty and without an id, so the add is
					// retried on a later sync.
					syncId = ToodledoNetUtils.addFolder(parent.mAccountInfo, folder.toParams(), parent.mAccessToken, parent.mErrorContext);
					if (!TextUtils.isEmpty(syncId)) {
						ContentValues update = new ContentValues();
						update.put("_sync_id", syncId);
						update.put("dirty", 0);
						resolver.update(
								PIContract.PIFolders.CONTENT_URI.buildUpon()
								.appendQueryParameter("caller_is_syncadapter", "true")
								.appendPath(cv.getAsString("_id"))
								.build(),
								update, null, null);
					}
				}
			}
		}

		if (!isFirstSync) {
			for (String syncId : SyncUtils.getDeletedFolders(resolver, parent.mAccount.mId)) {
				// The local row is purged only once the server confirms the delete; otherwise it
				// stays queued for the next run.
				if (ToodledoNetUtils.deleteFolder(parent.mAccountInfo, syncId, parent.mAccessToken, parent.mErrorContext)) {
					// purge
					resolver.delete(
							PIContract.PIFolders.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.build(),
							"_sync_id=? AND folder_account_id=" + parent.mAccount.mId,
							new String[] { syncId });
				}
			}
		}

		// Both sides are milliseconds, since the account info multiplies the server's seconds by
		// 1000; no newer folder edit means no pull.
		if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastFolderEdit) {
			final ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

			ArrayList<ModelToodledoFolder> folderList = ToodledoNetUtils.getFolders(parent.mAccountInfo, parent.mAccessToken, parent.mErrorContext);
			// Collects every server id so the second pass can find local rows whose folder no
			// longer exists on the server.
			HashSet<String> serverFoldersIndex = new HashSet<String>();
			for (ModelToodledoFolder serverFolder : folderList) {
				serverFoldersIndex.add(serverFolder.mUid);
				String selection = "_sync_id=? AND folder_account_id=" + parent.mAccount.mId;
				String[] selArgs = new String[] { serverFolder.mUid };
				Cursor c = resolver.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_id", "folder_title", "dirty" }, selection, selArgs, null);
				if (c != null) {
					// Stays 0 when no local row has this sync id, which triggers the insert after
					// the cursor is closed.
					long id = 0;
					if (c.moveToFirst()) {
						id = c.getLong(0);
						String localFolderName = c.getString(1);
						boolean isDirty = c.getInt(2) == 1;
						// On a title clash a dirty local row wins and is sent to the server; a
						// clean row is overwritten with the server values.
						if (!serverFolder.mTitle.equals(localFolderName)) {
							if (isDirty) {
								// Reuses the server object so the edit request carries the server
								// id with the local title.
								serverFolder.mTitle = localFolderName;
								if (ToodledoNetUtils.editFolder(parent.mAccountInfo, serverFolder.toParams(), parent.mAccessToken, parent.mErrorContext)) {
	                                // Clear the dirty flag.
	                                opList.add(ContentProviderOperation.newUpdate(
	                                		PIContract.PIFolders.CONTENT_URI.buildUpon()
	                                			.appendQueryParameter("caller_is_syncadapter", "true")
	                                			.appendPath("" + id)
	                                			.build())
	                                		.withValue("dirty", 0)
	                                		.build());
								}
							} else {
								resolver.update(
										PIContract.PIFolders.CONTENT_URI.buildUpon()
												.appendQueryParameter("caller_is_syncadapter", "true")
												.appendPath("" + id)
												.build(),
										serverFolder.toCV(parent.mAccount.mId),
										null, null);
							}
						}
					}
					c.close();
					if (id == 0) {
						resolver.insert(PIContract.PIFolders.CONTENT_URI, serverFolder.toCV(parent.mAccount.mId));
					}
				}
			}

			// Scans every folder row of the account, including ones just inserted, to find rows
			// the server no longer lists.
			Cursor c = resolver.query(
					PIContract.PIFolders.CONTENT_URI,
					new String[] { "_sync_id", "_id" },
					"folder_account_id=" + parent.mAccount.mId,
					null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String syncId = c.getString(0);
						// Rows without a sync id have not been uploaded yet and are kept, and
						// nothing is purged once the error context is fatal.
						if (!parent.mErrorContext.isFatal() && !TextUtils.isEmpty(syncId) && !serverFoldersIndex.contains(syncId)) {
							// purge
							opList.add(ContentProviderOperation.newDelete(
									PIContract.PIFolders.CONTENT_URI.buildUpon()
										.appendQueryParameter("caller_is_syncadapter", "true")
										.appendPath("" + c.getLong(1))
										.build())
									.build());
						}
					} while (c.moveToNext());
				}
				c.close();
			}
			// Dirty-flag clears and purges are applied in one batch; if it throws, the error is
			// only logged and those rows stay dirty or present until the next sync.
			if (opList.size() != 0) {
				try {
					resolver.applyBatch("net.ixsaza.informant.data", opList);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}

		{
			// Queried again so it reflects the pull above; dirty rows with a server id are sent as
			// edits, while rows whose add failed are skipped.
			ArrayList<ParcelableEntity> folderList = SyncUtils.getModifiedFolders(resolver, PROJECTION_FOLDER, parent.mAccount.mId);
			if (folderList.size() != 0) {
				ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
				for (ParcelableEntity entity : folderList) {
					ModelToodledoFolder folder = new ModelToodledoFolder(entity.getEntityValues());
					if (!TextUtils.isEmpty(folder.mUid)) {
						if (ToodledoNetUtils.editFolder(parent.mAccountInfo, folder.toParams(), parent.mAccessToken, parent.mErrorContext)) {
							opList.add(
									ContentProviderOperation.newUpdate(
											PIContract.PIFolders.CONTENT_URI.buildUpon()
												.appendQueryParameter("caller_is_syncadapter", "true")
												.appendPath(entity.getEntityValues().getAsString("_id"))
										.build())
									.withValue("dirty", 0).build());
						}
					}
				}
				if (opList.size() != 0) {
					try {
						resolver.applyBatch("net.ixsaza.informant.data", opList);
					} catch (Exception e) {
						Log.e("PIA3", "", e);
					}
				}
			}
		}
	}
}
