/*
 * Brings the account's device folders in step with the task folders of an Exchange mailbox, one
 * pass per call. syncFolders reads server changes page by page and applies them to device rows
 * first. It then pushes device-side deletions, and finally device-side additions and renames, so a
 * folder changed on both sides ends up with the device's title. deleteFromDevice is the shared
 * path for dropping a folder row together with its tasks.
 */
package net.ixsaza.pi3.sync.net.extask.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.FolderChange;

import net.ixsaza.pi3.sync.net.extask.Exchange;
import net.ixsaza.pi3.sync.net.extask.ExTaskSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Syncs the task folders (class IPF.Task) of an Exchange mailbox with the account's device
 * folders. The well-known Tasks folder itself is device folder 0 and has no row. Server changes
 * are read with SyncFolderHierarchy from the state kept in the account, then device changes are
 * sent.
 */
public class ModelExTaskFolder {

	/**
	 * Every folder row insert, update and delete in this class goes through this URI, which marks
	 * the calls as coming from a sync adapter.
	 */
	static Uri uri = PIContract.PIFolders.CONTENT_URI.buildUpon()
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();

	static final String[] PROJECTION_FOLDER = new String[] {
		"_id",
		"_sync_id",
		"folder_title",
		};

	public static void syncFolders(ExTaskSyncEngine engine) throws Exception {
		ContentResolver cr = engine.mCtx.getContentResolver();
		long accountId = engine.mAccount.mId;
		// Resolved once per sync so that hierarchy changes to the Tasks folder itself can be
		// skipped below.
		String tasksId = Folder.bind(engine.mService, WellKnownFolderName.Tasks, PropertySet.getIdOnly()).getId().getUniqueId();

		// Server changes first
		String syncState = engine.mAccount.mExtraParams.optString(Exchange.KEY_FOLDERS_SYNC_STATE, null);
		ChangeCollection<FolderChange> changes;
		do {
			// A null syncState, as on the first sync, asks the server for the whole hierarchy
			// rather than only changes.
			changes = engine.mService.syncFolderHierarchy(new PropertySet(BasePropertySet.FirstClassProperties), syncState);
			for (FolderChange change : changes) {
				String syncId = change.getFolderId().getUniqueId();
				if (syncId.equals(tasksId))
					continue;
				if (change.getChangeType() == ChangeType.Delete) {
					deleteFromDevice(engine, syncId);
					continue;
				}
				Folder folder = change.getFolder();
				// Changes to folders of any other class are ignored and get no device row.
				if (folder == null || !Exchange.CLASS_TASK.equals(folder.getFolderClass()))
					continue;
				ContentValues values = new ContentValues();
				values.put("folder_title", folder.getDisplayName());
				values.put("dirty", 0);
				// Rebuilt for each change so that a row inserted earlier in the same pass is
				// found, and a second change for that folder updates it instead of inserting a
				// duplicate.
				BiMap<String, Long> index = SyncUtils.buildFolderIndex(cr, accountId);
				if (index.containsKey(syncId)) {
					cr.update(ContentUris.withAppendedId(uri, index.get(syncId)), values, null, null);
				} else {
					values.put("_sync_id", syncId);
					values.put("folder_account_id", accountId);
					values.put("createdDate", System.currentTimeMillis());
					cr.insert(uri, values);
				}
			}
			syncState = changes.getSyncState();
			// Stored after every page, so the next request, and the next sync, continue from the
			// last page read.
			engine.mAccount.mExtraParams.put(Exchange.KEY_FOLDERS_SYNC_STATE, syncState);
		} while (changes.getMoreChangesAvailable());

		// Folders deleted on the device
		for (String syncId : SyncUtils.getDeletedFolders(cr, accountId)) {
			try {
				// A failure here is only logged, and the device row is still deleted below.
				Folder.bind(engine.mService, new FolderId(syncId), PropertySet.getIdOnly()).delete(DeleteMode.MoveToDeletedItems);
			} catch (Exception e) {
				// Already gone from the server
				Log.i("PIA3", "ExTask folder delete", e);
			}
			cr.delete(uri, "_sync_id=? AND folder_account_id=?", new String[] { syncId, String.valueOf(accountId) });
		}

		// Folders added or renamed on the device
		ArrayList<ParcelableEntity> folderChanges = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, accountId);
		for (ParcelableEntity folderChange : folderChanges) {
			ContentValues local = folderChange.getEntityValues();
			String syncId = local.getAsString("_sync_id");
			ContentValues values = new ContentValues();
			values.put("dirty", 0);
			// A row with no server id was created on the device: the new server folder goes under
			// Tasks, and its id is written back so the next sync renames it instead of creating it
			// again.
			if (syncId == null || syncId.length() == 0) {
				Folder folder = new Folder(engine.mService);
				folder.setDisplayName(local.getAsString("folder_title"));
				folder.setFolderClass(Exchange.CLASS_TASK);
				folder.save(new FolderId(WellKnownFolderName.Tasks));
				values.put("_sync_id", folder.getId().getUniqueId());
			} else {
				Folder folder = Folder.bind(engine.mService, new FolderId(syncId));
				folder.setDisplayName(local.getAsString("folder_title"));
				folder.update();
			}
			// Clearing dirty here keeps the row from being sent again on the next sync.
			cr.update(ContentUris.withAppendedId(uri, local.getAsLong("_id")), values, null, null);
		}
	}

	/**
	 * A folder gone from the server takes its tasks along, so they are not sent back to the
	 * Tasks folder.
	 */
	private static void deleteFromDevice(ExTaskSyncEngine engine, String syncId) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		BiMap<String, Long> index = SyncUtils.buildFolderIndex(cr, engine.mAccount.mId);
		if (!index.containsKey(syncId))
			return;
		long folderId = index.get(syncId);
		// Tasks are matched by the account's task calendar id and the folder's row id, and are
		// removed before the folder row.
		cr.delete(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
				"calendar_id=? AND folderId=?",
				new String[] { String.valueOf(engine.mAccount.mTaskCalendarId), String.valueOf(folderId) });
		cr.delete(ContentUris.withAppendedId(uri, folderId), null, null);
	}
}
