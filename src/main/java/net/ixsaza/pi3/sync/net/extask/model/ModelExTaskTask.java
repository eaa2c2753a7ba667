/*
 * Two-way sync of Exchange tasks with the device task provider, run by syncTasks in three passes:
 * server changes per folder, then device deletions, then device additions and edits. The pull pass
 * pages through SyncFolderItems by id only, binds each created or updated item with the full
 * property set, and hands it to saveToDevice. saveToDevice writes the row, then its tag links and
 * its reminder through saveTagsToDevice and saveReminderToDevice. The push passes fill Task
 * objects with loadFromDevice and write the server id back onto the device row. The engine maps
 * from server id to task id, tag title to tag id, and task id to reminder time are read and
 * updated alongside the provider writes; the task-to-tags map is only read. The pull pass comes
 * first, so a row it skips as dirty is sent by the push pass of the same run.
 */
package net.ixsaza.pi3.sync.net.extask.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.service.TaskStatus;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.extask.Exchange;
import net.ixsaza.pi3.sync.net.extask.ExTaskSyncEngine;
import net.ixsaza.pi3.sync.net.extask.ExchangeRecurUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Syncs the tasks of the Tasks folder (device folder 0) and of the account's task folders with
 * the device tasks in the account's task calendar. Server changes are read per folder with
 * SyncFolderItems; a task changed on the device as well keeps the device version, which is sent
 * afterwards.
 */
public class ModelExTaskTask {

	/**
	 * Every task query, insert, update and delete below goes through this one URI, so the sync
	 * adapter flag travels with each of them; tag, tag-link and reminder calls build their own
	 * URIs.
	 */
	static Uri uri = PIContract.PITasks.CONTENT_URI.buildUpon()
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();

	/**
	 * These are the columns handed to SyncUtils.getModifiedTasks. syncTasks and loadFromDevice
	 * read them back by name with getAsLong and getAsInteger, which are unboxed into primitives,
	 * so a column left out here or null in a row throws there.
	 */
	static final String[] PROJECTION_TASK = new String[] {
		"_id",
		"_sync_id",
		"title",
		"note",
		"startDate",
		"endDate",
		"endDateWithTime",
		"folderId",
		"completed",
		"importance",
		"progress",
		"rrule",
		"recType",
		};

	/**
	 * The pull loop lets Exchange exceptions escape, ending the whole sync. The two push loops
	 * differ: a failed server delete is logged and the local row is still removed, and a failed
	 * add or edit leaves only that task unsent.
	 */
	public static void syncTasks(ExTaskSyncEngine engine) throws Exception {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// The full property set with a plain-text body is used whenever a whole task is bound,
		// both for pulled changes and for device edits. The change listing itself asks for ids
		// only.
		PropertySet properties = new PropertySet(BasePropertySet.FirstClassProperties);
		properties.setRequestedBodyType(BodyType.Text);

		// Server changes of each folder, the Tasks folder first
		ArrayList<String> folders = new ArrayList<String>();
		// A null entry stands for the well-known Tasks folder and is placed ahead of the account's
		// own folders from mFolderIndex.
		folders.add(null);
		folders.addAll(engine.mFolderIndex.keySet());
		for (String folder : folders) {
			FolderId folderId = folder == null ? new FolderId(WellKnownFolderName.Tasks) : new FolderId(folder);
			// The Tasks folder maps to device folder 0; any other folder gets the device id stored
			// for it in mFolderIndex, and the key always exists there because the list was built
			// from that map's keys.
			long deviceFolderId = folder == null ? 0 : engine.mFolderIndex.get(folder);
			// The sync state is saved per folder under the state prefix plus either the well-known
			// name or the folder's server id. Each folder therefore resumes independently of the
			// others.
			String stateKey = Exchange.KEY_FOLDER_ITEMS_SYNC_STATE + (folder == null ? WellKnownFolderName.Tasks.name() : folder);
			// With no stored state, a null syncState makes SyncFolderItems report every item in
			// the folder as created.
			String syncState = engine.mAccount.mExtraParams.optString(stateKey, null);
			ChangeCollection<ItemChange> changes;
			do {
				// The server returns at most Exchange.SYNC_PAGE changes per call, and the loop
				// repeats while more are available. Each call resumes from the state returned by
				// the previous page.
				changes = engine.mService.syncFolderItems(folderId, PropertySet.getIdOnly(), null, Exchange.SYNC_PAGE,
						SyncFolderItemsScope.NormalItems, syncState);
				for (ItemChange change : changes) {
					String syncId = change.getItemId().getUniqueId();
					if (change.getChangeType() == ChangeType.Delete) {
						// A server delete of a task that was never stored on the device is
						// ignored; otherwise the row and its index entry both go.
						if (engine.mTaskIndex.containsKey(syncId)) {
							cr.delete(ContentUris.withAppendedId(uri, engine.mTaskIndex.get(syncId)), null, null);
							engine.mTaskIndex.remove(syncId);
						}
					} else if (change.getChangeType() == ChangeType.Create || change.getChangeType() == ChangeType.Update) {
						// The change carries only an id, so the item is bound again with the full
						// property set. Items that are not Task objects are passed over.
						Item item = Item.bind(engine.mService, new ItemId(syncId), properties);
						if (item instanceof Task)
							saveToDevice(engine, (Task) item, syncId, deviceFolderId);
					}
				}
				// The new state is written to the account params after every page, so the next
				// page and the next run start after the changes already applied.
				syncState = changes.getSyncState();
				engine.mAccount.mExtraParams.put(stateKey, syncState);
			} while (changes.getMoreChangesAvailable());
		}

		// Tasks deleted on the device
		for (String syncId : SyncUtils.getDeletedTasks(cr, engine.mAccount.mTaskCalendarId)) {
			try {
				// The task is moved to Deleted Items rather than removed outright. Binding or
				// deleting throws when the server no longer has the item, which the catch below
				// absorbs.
				Task.bind(engine.mService, new ItemId(syncId), PropertySet.getIdOnly()).delete(DeleteMode.MoveToDeletedItems);
			} catch (Exception e) {
				// Already gone from the server
				Log.i("PIA3", "ExTask task delete", e);
			}
			// The device row is removed whether or not the server delete succeeded, matched by
			// sync id within this account's task calendar.
			cr.delete(uri, "_sync_id=? AND calendar_id=?", new String[] { syncId, String.valueOf(engine.mAccount.mTaskCalendarId) });
		}

		// Tasks added or changed on the device
		for (ParcelableEntity taskChange : SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, engine.mAccount.mTaskCalendarId)) {
			ContentValues local = taskChange.getEntityValues();
			// These three values are read outside the try, so a missing _id or folderId ends
			// syncTasks rather than just this task.
			long taskId = local.getAsLong("_id");
			String syncId = local.getAsString("_sync_id");
			long folderId = local.getAsLong("folderId");
			// A device folder id with no entry in mFolderIndex falls back to the Tasks folder. For
			// example, folderId 0, or 7 when no server folder maps to 7, both target Tasks.
			FolderId target = folderId != 0 && engine.mFolderIndex.containsValue(folderId)
					? new FolderId(engine.mFolderIndex.getKeyByValue(folderId))
					: new FolderId(WellKnownFolderName.Tasks);
			try {
				Task task;
				// A row with no sync id has never reached the server, so a new Task is created in
				// the target folder; save gives it the id read further down.
				if (TextUtils.isEmpty(syncId)) {
					task = new Task(engine.mService);
					loadFromDevice(engine, local, task);
					task.save(target);
				} else {
					task = Task.bind(engine.mService, new ItemId(syncId), properties);
					loadFromDevice(engine, local, task);
					// AlwaysOverwrite lets the device version replace whatever the server holds,
					// which is how device edits win over server edits.
					task.update(ConflictResolutionMode.AlwaysOverwrite);
					// A well-known FolderId carries no unique id, so the Tasks folder is bound to
					// learn it before comparing it with the task's parent.
					String targetUniqueId = target.getUniqueId() != null ? target.getUniqueId()
							: Folder.bind(engine.mService, target, PropertySet.getIdOnly()).getId().getUniqueId();
					if (!targetUniqueId.equals(task.getParentFolderId().getUniqueId())) {
						// The task is moved only when its current parent differs from the target,
						// for example after the user changed its folder on the device. The moved
						// item replaces task so that the id written back is the one it has after
						// the move.
						Item moved = task.move(target);
						if (moved != null)
							task = (Task) moved;
					}
				}
				ContentValues values = new ContentValues();
				// The server id is written back and dirty is cleared only after the server call
				// succeeded; any exception skips this update.
				values.put("_sync_id", task.getId().getUniqueId());
				values.put("dirty", 0);
				cr.update(ContentUris.withAppendedId(uri, taskId), values, null, null);
			} catch (Exception e) {
				// The task stays dirty and is sent again on the next sync
				Log.e("PIA3", "ExTask task push", e);
			}
		}
	}

	// Write a server task to the device, unless the device task has changes of its own
	private static void saveToDevice(ExTaskSyncEngine engine, Task task, String syncId, long folderId) throws Exception {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// A taskId of 0 means the server task is new to the device and is inserted below instead
		// of updated.
		long taskId = engine.mTaskIndex.containsKey(syncId) ? engine.mTaskIndex.get(syncId) : 0;
		long endDate = 0;
		boolean endDateWithTime = false;
		if (taskId != 0) {
			Cursor cursor = cr.query(ContentUris.withAppendedId(uri, taskId), new String[] { "dirty", "endDate", "endDateWithTime" }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// A dirty row holds device edits not yet sent, so nothing is written; the
						// push pass later overwrites the server copy with it.
						if (cursor.getInt(0) != 0)
							return;
						// The stored due date and its time flag are kept so a due time set on the
						// device survives a server update.
						endDate = cursor.getLong(1);
						endDateWithTime = cursor.getInt(2) != 0;
					}
				} finally {
					cursor.close();
				}
			}
		}

		ContentValues values = new ContentValues();
		values.put("_sync_id", syncId);
		values.put("calendar_id", engine.mAccount.mTaskCalendarId);
		values.put("folderId", folderId);
		values.put("title", task.getSubject());
		values.put("note", task.getBody() != null ? MessageBody.getStringFromMessageBody(task.getBody()) : null);
		// The start date is always stored as a date without time, with 0 as the base.
		values.put("startDate", Exchange.dateServerToDevice(0, task.getStartDate()));
		values.put("startDateWithTime", 0);
		// A device due time is kept; the server holds the date alone
		values.put("endDate", Exchange.dateServerToDevice(endDateWithTime ? endDate : 0, task.getDueDate()));
		// The time flag stays set only when the device had a time and the server still has a due
		// date; if the server clears the due date, the flag is reset to 0.
		values.put("endDateWithTime", endDateWithTime && task.getDueDate() != null ? 1 : 0);
		if (task.getStatus() == TaskStatus.Completed) {
			Date completed = task.getCompleteDate();
			// The completed column holds a timestamp; when the server marks the task completed
			// without a completion date, the current time is used.
			values.put("completed", completed != null ? completed.getTime() : System.currentTimeMillis());
		} else {
			values.put("completed", 0);
		}
		values.put("importance", importanceServerToDevice(task.getImportance()));
		// The server's percentage is truncated to an int, so 62.5 becomes 62; a missing value
		// becomes 0.
		values.put("progress", task.getPercentComplete() != null ? task.getPercentComplete().intValue() : 0);
		values.put("rrule", ExchangeRecurUtils.toRfc2445(task.getRecurrence()));
		// recType 1 marks a regenerating recurrence, which loadFromDevice passes back when
		// rebuilding the pattern.
		values.put("recType", ExchangeRecurUtils.isRegeneratingPattern(task.getRecurrence()) ? 1 : 0);
		// dirty is cleared explicitly so this server write is not treated as a device change on
		// the next push.
		values.put("dirty", 0);
		if (taskId == 0) {
			values.put("createdDate", System.currentTimeMillis());
			// If the provider refuses the insert, the method returns before indexing the task or
			// writing its tags and reminder.
			Uri newUri = cr.insert(uri, values);
			if (newUri == null)
				return;
			taskId = Long.parseLong(newUri.getLastPathSegment());
			// The new row is indexed by sync id so later changes to the same server task in this
			// run update it instead of inserting again.
			engine.mTaskIndex.put(syncId, taskId);
		} else {
			cr.update(ContentUris.withAppendedId(uri, taskId), values, null, null);
		}

		// Tags and reminder need the device task id, so they are written only after the row
		// exists. A task without a reminder passes null, which removes the device reminders.
		saveTagsToDevice(engine, taskId, task.getCategories());
		saveReminderToDevice(engine, taskId, task.getIsReminderSet() ? task.getReminderDueBy() : null);
	}

	// Fill a server task from the device task values
	private static void loadFromDevice(ExTaskSyncEngine engine, ContentValues local, Task task) throws Exception {
		// The device id keys the tag and reminder lookups in the engine's indexes.
		long taskId = local.getAsLong("_id");
		task.setSubject(local.getAsString("title"));
		// A null note is sent as an empty body, clearing any body the server task had.
		task.setBody(MessageBody.getMessageBodyFromText(local.getAsString("note") != null ? local.getAsString("note") : ""));
		long startDate = local.getAsLong("startDate");
		long endDate = local.getAsLong("endDate");
		// Both dates are sent without a time part; the due time kept on the device is not sent to
		// the server.
		task.setStartDate(Exchange.dateDeviceToServer(startDate, false));
		task.setDueDate(Exchange.dateDeviceToServer(endDate, false));
		long completed = local.getAsLong("completed");
		// A non-zero completed timestamp marks the task Completed, and in that case the percentage
		// is left as it was.
		if (completed != 0) {
			task.setStatus(TaskStatus.Completed);
		} else {
			// Progress above 0 means InProgress, otherwise NotStarted; for example, 40 is sent as
			// InProgress with 40.0 percent.
			task.setStatus(local.getAsInteger("progress") > 0 ? TaskStatus.InProgress : TaskStatus.NotStarted);
			task.setPercentComplete((double) local.getAsInteger("progress"));
		}
		task.setImportance(importanceDeviceToServer(local.getAsInteger("importance")));
		String rrule = local.getAsString("rrule");
		if (!TextUtils.isEmpty(rrule))
			task.setRecurrence(ExchangeRecurUtils.fromRfc2445(rrule, endDate != 0 ? endDate : startDate, local.getAsInteger("recType") == 1));
		// A task with no tags is sent an empty category list, which replaces any categories the
		// server had.
		task.setCategories(engine.mTaskTagIndex.containsKey(taskId) ? engine.mTaskTagIndex.get(taskId) : new StringList());
		// The reminder time comes from the engine's reminder index, not from the row values.
		if (engine.mTaskReminderIndex.containsKey(taskId)) {
			task.setIsReminderSet(true);
			task.setReminderDueBy(new Date(engine.mTaskReminderIndex.get(taskId)));
		} else {
			task.setIsReminderSet(false);
		}
	}

	// Make the device tag links of a task match the categories of the server task
	private static void saveTagsToDevice(ExTaskSyncEngine engine, long taskId, StringList categories) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		ArrayList<Long> tagIds = new ArrayList<Long>();
		// Null categories leave tagIds empty, so the batch below only removes the task's existing
		// links.
		if (categories != null) {
			for (String category : categories) {
				// Titles are trimmed and blank ones skipped; a category is then matched to a
				// device tag by its exact trimmed title.
				String title = category.trim();
				if (title.length() == 0)
					continue;
				// An unknown title becomes a new tag with a fresh color under this account. Its id
				// is indexed, so a later category or task with the same title reuses it.
				if (!engine.mTagIndex.containsKey(title)) {
					ContentValues values = new ContentValues();
					values.put("tag_title", title);
					values.put("tag_color", Utils.getNewColor(engine.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
					Uri newUri = cr.insert(PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_id", "" + engine.mAccount.mId).build(), values);
					engine.mTagIndex.put(title, Long.parseLong(newUri.getLastPathSegment()));
				}
				tagIds.add(engine.mTagIndex.get(title));
			}
		}

		// All of the task's non-template tag links are deleted, then one link per resolved tag is
		// inserted, in the same batch. A failure of the batch is only logged.
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		batch.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI)
				.withSelection("task_id=? AND is_template=0", new String[] { String.valueOf(taskId) }).build());
		for (Long tagId : tagIds) {
			ContentValues values = new ContentValues();
			values.put("tag_id", tagId);
			values.put("task_id", taskId);
			values.put("is_template", 0);
			batch.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(values).build());
		}
		try {
			cr.applyBatch("net.ixsaza.informant.data", batch);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	// The server holds one reminder per task: it replaces the device ones
	private static void saveReminderToDevice(ExTaskSyncEngine engine, long taskId, Date remind) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// If the server time equals the one indexed for the task, the device is left alone. For
		// example, known 1000 and remind 1000 returns here.
		Long known = engine.mTaskReminderIndex.get(taskId);
		if (remind != null && known != null && known == remind.getTime())
			return;
		// Every reminder of this task (parent_type 1) is removed before the server's single
		// reminder is inserted, so the device keeps at most one.
		cr.delete(PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=?", new String[] { String.valueOf(taskId) });
		engine.mTaskReminderIndex.remove(taskId);
		// A null remind leaves the task with no reminder and no index entry.
		if (remind != null) {
			ContentValues values = new ContentValues();
			values.put("parent_id", taskId);
			values.put("parent_type", 1);
			values.put("date", remind.getTime());
			values.put("createdDate", System.currentTimeMillis());
			cr.insert(PIContract.PIReminders.CONTENT_URI, values);
			engine.mTaskReminderIndex.put(taskId, remind.getTime());
		}
	}

	// Device importance: 0 none, 1 low, 2 medium, 3 high, 4 top
	private static int importanceServerToDevice(Importance importance) {
		// Normal and any other server value map to 0; only Low and High have device values.
		if (importance == Importance.Low)
			return 1;
		if (importance == Importance.High)
			return 3;
		return 0;
	}

	/**
	 * Device 1 maps to Low, 3 and 4 map to High, and 0 and 2 map to Normal. A device 2 therefore
	 * comes back from the server as 0.
	 */
	private static Importance importanceDeviceToServer(int importance) {
		if (importance == 1)
			return Importance.Low;
		if (importance >= 3)
			return Importance.High;
		return Importance.Normal;
	}
}
