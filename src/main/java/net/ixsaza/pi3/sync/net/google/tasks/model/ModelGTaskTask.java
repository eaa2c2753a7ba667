/*
 * Synchronizes local tasks in the PIContract task provider with the Google Tasks service for the
 * account held by a GTaskSyncEngine. syncTasks drives a run: it fetches server changes through
 * getTasksModifiedDeletedAfter, pushes new local tasks, queues server deletes, merges server
 * changes into local rows, then pushes the remaining dirty rows, calling applyChanges between
 * stages. deviceToServer and serverToDevice convert between provider ContentValues and Task
 * objects. The batch callbacks turn server replies into ContentProviderOperations on a shared
 * list, which applyChanges applies after each batch runs. A local _sync_id holds
 * "taskListId,taskId", and the engine's task-list and folder indexes map between server lists and
 * local folders.
 */
package net.ixsaza.pi3.sync.net.google.tasks.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Pairs a server Task with the list it should live in, the list its stored _sync_id named, and the
 * local row id and parent row id it came from; deviceToServer is the only place here that
 * constructs one.
 */
public class ModelGTaskTask {

	/**
	 * Put in the parent field when the local parent has no server id yet; syncTasks uses it to
	 * hold such inserts back until the parent has been created.
	 */
	private static final String _INVALID_ID_ = "_invalid_id_";
	private static final String STATUS_COMPLETED="completed";
	private static final String STATUS_NEEDS_ACTION="needsAction";

	public Task mTask;
	public String mTaskList;
	/**
	 * List part of the row's _sync_id, or null when the row has none; when it differs from
	 * mTaskList the task is deleted and re-inserted rather than updated.
	 */
	public String mOldTaskList;
	public long mLocalId;
	public long mLocalParentId;
	
	/**
	 * Columns read from local task rows; the code here reads them by name from ContentValues, not
	 * by the positions noted beside them.
	 */
	public static final String[] PROJECTION_TASK = new String[] {
        "_id",                  //0
        "dirty",                //1
        "_sync_id",             //2
        "title",                //3
        "endDate",              //4
        "endDateWithTime",      //5
        "folderId",             //6
        "note",                 //7
        "completed",            //8
        "parentId",             //9
		}; 

	public ModelGTaskTask(Task task, String taskSync, String oldTaskSync, long localId, long localParentId) {
		mTask = task;
		mTaskList = taskSync;
		mOldTaskList = oldTaskSync;
		mLocalId = localId;
		mLocalParentId = localParentId;
	}
	
	/**
	 * Builds a server Task from a local row. Numeric columns are read with getAsLong and unboxed,
	 * so the row must carry parentId, _id, endDate, completed and folderId. mTaskList is the
	 * target list derived from folderId, while mOldTaskList and the Task id come from _sync_id.
	 */
	public static ModelGTaskTask deviceToServer(GTaskSyncEngine ctx, ContentValues values) {
		long parentId = values.getAsLong("parentId");
		long localId = values.getAsLong("_id");
		
		Task task = new Task();
		task.setTitle(values.getAsString("title"));
		if (parentId != 0) {
			// The parent's server id is the second half of its _sync_id; a parent not yet pushed
			// gets the invalid marker instead of null, so it stays distinguishable from a
			// top-level task.
			String taskSyncId = getSyncIdById(ctx.mCtx, PIContract.PITasks.CONTENT_URI, parentId);
			task.setParent(TextUtils.isEmpty(taskSyncId)? _INVALID_ID_ : taskSyncId);
		}
		else {
			task.setParent(null);
		}
		
		TimeZone tz = TimeZone.getDefault();
		long endDate = values.getAsLong("endDate"); 
		if (endDate == 0) {
			task.setDue(null);
		} else {
			// Shifts the instant by the zone offset so the UTC text carries the local wall-clock
			// date: local midnight in a UTC+2 zone is 22:00 UTC the day before, and adding
			// 7,200,000 ms gives 00:00 UTC on the local date.
			endDate += tz.getOffset(endDate);
			task.setDue(new DateTime(endDate, 0).toStringRfc3339());
		}
		
		long completed = values.getAsLong("completed");
		if (completed != 0) {
			task.setStatus(STATUS_COMPLETED);
			// The completion time is written as the raw instant, without the zone shift used for
			// the due date.
			task.setCompleted(new DateTime(completed, 0).toStringRfc3339());
		}
		else {
			task.setStatus(STATUS_NEEDS_ACTION);			
			task.setCompleted(null);
		}
		
		String description = values.getAsString("note");
		// Empty notes are sent as null rather than as an empty string.
		description = TextUtils.isEmpty(description)? null : UtilsText.formatCS(description).toString();
		task.setNotes(description);
	
		long folderId = values.getAsLong("folderId");
		String taskList = "@default";
		// Folder 0, or a folder absent from the index, maps to the "@default" list.
		if (folderId != 0 && ctx.mFolderIndex.containsValue(folderId)) {
			taskList = ctx.mFolderIndex.getKeyByValue(folderId);
		}
		
		String oldTaskList = values.getAsString("_sync_id");
		if (!TextUtils.isEmpty(oldTaskList)) {
			// A well-formed _sync_id splits into exactly two parts; anything else counts as having
			// no old list and leaves the Task id unset.
			String rez[] = oldTaskList.split(",");
			if (rez.length == 2) {
				oldTaskList = rez[0];
				// Both branches copy the server id. The only difference is that the default list's
				// real id is replaced by "@default", so it compares equal to the target list name
				// chosen above.
				if (ctx.mDefaultTaskList == null || !ctx.mDefaultTaskList.getId().equals(oldTaskList)) {
					task.setId(rez[1]);
				}
				else {
					oldTaskList = "@default";
					task.setId(rez[1]);						
				}
			}
			else {
				oldTaskList = null;
			}
		}
		else {
			oldTaskList = null;
		}

		return new ModelGTaskTask(task, taskList, oldTaskList, localId, parentId);
	}

	public static ContentValues serverToDevice(GTaskSyncEngine ctx, Task task, long localId) {
		ContentValues values = new ContentValues();
		
		values.put("title", task.getTitle());
		TimeZone tz = TimeZone.getDefault();
		
		String parent = task.getParent();
		if (!TextUtils.isEmpty(parent)) {
			// Resolves the parent by matching the end of any row's _sync_id; a parent with no
			// local row yields 0, the same value as no parent.
			values.put("parentId", getIdBySyncId(ctx.mCtx, PIContract.PITasks.CONTENT_URI, parent));
		}
		else {
			values.put("parentId", 0);
		}
		
		if ( task.getDue() != null) {
			long endDate =DateTime.parseRfc3339(task.getDue()).getValue();
			// Reverses the zone shift applied in deviceToServer, turning the UTC wall-clock text
			// back into a local instant.
			endDate -= tz.getOffset(endDate);
			long prevEndDate = 0; 
			boolean hasTime = true;
			// hasTime stays true when no stored row is found, but prevEndDate then stays 0, so the
			// server value is used unchanged.
			if (localId != 0) {
				ParcelableEntity item = PIContractUtils.getTask(ctx.mCtx, new String[] {"_id", "endDate", "endDateWithTime"}, localId);
				if (item != null) {
					prevEndDate = item.getEntityValues().getAsLong("endDate"); 
					hasTime = item.getEntityValues().getAsInteger("endDateWithTime") != 0;
				}
			}
			
			// Keep the local time of day, take only the date from the server
			if (prevEndDate != 0 && hasTime) {
				Time endDt = new Time();
				endDt.set(prevEndDate);
				Time curEndDt = new Time();
				curEndDt.set(endDate);
				
				// Only the date fields are copied, so hour and minute stay those of prevEndDate; a
				// due date moved by one day on the server keeps the local time of day.
				endDt.year = curEndDt.year;
				endDt.month = curEndDt.month;
				endDt.monthDay = curEndDt.monthDay;
				
				// normalize(true) recomputes the millisecond value from the edited fields,
				// ignoring the DST flag.
				endDate = endDt.normalize(true);
			}
			
			values.put("endDate", endDate);					
		}
		else {
			values.put("endDate", 0);
		}
		
		// A completion time counts only when the status is "completed" and a time is present;
		// otherwise 0 marks the task as open.
		if (task.getStatus() != null && task.getStatus().equals(STATUS_COMPLETED) && task.getCompleted() != null) {
			values.put("completed", DateTime.parseRfc3339(task.getCompleted()).getValue());
		}
		else {
			values.put("completed", 0);
		}
		
		String description = task.getNotes();
		values.put("note", description);
		
		String taskList = "@default";
		long folderId = 0;
		// folderId stays 0 for the default list, for tasks missing from the index, and for lists
		// that have no local folder.
		if (ctx.mTaskListIndex.containsKey(task.getId())) {
			taskList = ctx.mTaskListIndex.get(task.getId());
			if (!(ctx.mDefaultTaskList != null && taskList.equals(ctx.mDefaultTaskList.getId())) && ctx.mFolderIndex.containsKey(taskList)) {
				folderId = ctx.mFolderIndex.get(taskList);
			}
		}
		values.put("folderId", folderId);	
		values.put("dirty", 0);
		// Stores the raw list id, so a default-list task keeps that list's real id here;
		// deviceToServer maps it back to "@default".
		values.put("_sync_id", "" + taskList + "," +task.getId());
		
		return values;
	}

	/**
	 * Reports whether a row's stored list differs from the list its folderId maps to now. Rows
	 * with a missing or malformed _sync_id never need recreation.
	 */
	public static boolean needsRecreation(GTaskSyncEngine ctx, ContentValues local) {
		String id = local.getAsString("_sync_id");
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		
		String rez[] = id.split(",");
		if (rez.length != 2) {
			return false;
		}
		
		String taskList = ctx.folderIdToTaskList(local.getAsLong("folderId"));
		return !rez[0].equals(taskList);
	}

	/**
	 * Runs one sync in stages whose order matters. New local tasks are created before the merge so
	 * their rows gain sync ids, and each applyChanges call runs the pending batch and applies the
	 * operations its callbacks added before later stages look rows up by sync id. A failing stage
	 * surfaces as an IOException from applyChanges.
	 */
	public static void syncTasks(GTaskSyncEngine ctx) throws IOException {
		ContentResolver cr = ctx.mCtx.getContentResolver();

		// A zero last-change time means nothing has been synced yet, so on this run deletions are
		// neither sent to the server nor taken from it.
		boolean isFirstSync = ctx.mAccount.mLastServerChange == 0;
		
		ArrayList<Task> newList = new ArrayList<Task>(); 
		ArrayList<Task> deletedList = new ArrayList<Task>();
		getTasksModifiedDeletedAfter(ctx, ctx.mAccount.mLastServerChange, newList, deletedList);
	    
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		// Add new tasks which only exists locally 
		BatchRequest request;
		
		// 1. Insert tasks whose parent is already known on the server
		
		ArrayList<ModelGTaskTask> invalidParents = new ArrayList<ModelGTaskTask>();
		ArrayList<ModelGTaskTask> addList = new ArrayList<ModelGTaskTask>();
		ArrayList<ModelGTaskTask> newTasks = new ArrayList<ModelGTaskTask>();
		
		// Rows with an empty _sync_id have never reached the server; rows that already have one
		// are handled later, in the merge or in the final push.
		for (ParcelableEntity item : SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, ctx.mAccount.mTaskCalendarId)) {
	        ContentValues values = item.getEntityValues();
	        
	        String syncId = values.getAsString("_sync_id");
	        
	        if (TextUtils.isEmpty(syncId)) {
	        	ModelGTaskTask task = deviceToServer(ctx, values);
	        	newTasks.add(task);
	        	// Tasks whose parent is also new wait until the first batch has given that parent
	        	// a sync id.
	        	if (_INVALID_ID_.equals(task.mTask.getParent())) {
	        		invalidParents.add(task);
	        	} else {
	        		addList.add(task);
	        	}
	        }
	    }
	    request = ctx.mClient.batch();
		for (ModelGTaskTask t: addList) {	
			ctx.mClient.tasks().insert(t.mTaskList, t.mTask).queue(request, new InsertCallback(t.mLocalId, t.mTaskList, operationList));														
		}

        // 2. Create tasks whose parents have just been created
        if (invalidParents.size() != 0) {
    		// Runs the first inserts and stores their sync ids, so updateParentId can find the new
    		// parents.
    		applyChanges(cr, request, operationList);
    		operationList.clear();
    		request = ctx.mClient.batch();        	
			updateParentId(ctx, invalidParents);
			for (ModelGTaskTask t: invalidParents) {	
				ctx.mClient.tasks().insert(t.mTaskList, t.mTask).queue(request, new InsertCallback(t.mLocalId, t.mTaskList, operationList));														
			}
		}
        
        // 3. Move the new tasks under their parents
		if (newTasks.size() != 0) {
    		applyChanges(cr, request, operationList);
    		operationList.clear();			
			request = ctx.mClient.batch();
			// Each new task is then moved under its parent. Its server id is read from its row,
			// where it was written by the InsertCallback operations applied just before; a failing
			// move is only logged.
			for (ModelGTaskTask t: newTasks) {
				try {
					String newParent = t.mTask.getParent();
					ctx.mClient.tasks().move(t.mTaskList, getSyncIdById(ctx.mCtx, PIContract.PITasks.CONTENT_URI, t.mLocalId)).setParent(newParent).queue(request, new EmptyCallback());					
				} catch (Exception ex) {
					Log.i("PIA3", "Task move exception", ex);
				}
			}
		}
		
		// Delete from the server tasks deleted on the device
		if (!isFirstSync) {
			// Deletes share the batch with the moves. DeleteCallback removes the local row only
			// after the server confirms the delete.
			for (String taskSyncId: SyncUtils.getDeletedTasks(cr, ctx.mAccount.mTaskCalendarId)) {
				
				String[] rez = taskSyncId.split(",");
				if (rez.length == 2) {
					ctx.mClient.tasks().delete(rez[0], rez[1]).queue(request, new DeleteCallback(rez[1], operationList, ctx.mAccount.mTaskCalendarId));
				}
			}
		}
		
		// Merge tasks modified on the server
		
		boolean f = false;
		for (Task remoteTask: newList) {	
			// Tasks with parents are sorted last; flush everything before them so the parents exist locally
			if (!TextUtils.isEmpty(remoteTask.getParent()) && (!f || getIdBySyncId(ctx.mCtx, PIContract.PITasks.CONTENT_URI, remoteTask.getParent()) == 0)) {
				applyChanges(cr, request, operationList);
				operationList.clear();
				request = ctx.mClient.batch();
				f = true;
			}

			// Finds the local row in this account's calendar whose _sync_id ends with ",taskId",
			// whatever list prefix it holds; only the first match is used.
			Cursor existedItemCursor = cr.query(PIContract.PITasks.CONTENT_URI, PROJECTION_TASK, "_sync_id LIKE ? AND calendar_id=" + ctx.mAccount.mTaskCalendarId , new String[] {"%," + remoteTask.getId()}, null);
			if (existedItemCursor != null) {					
				long localId = 0;
				ParcelableEntityIterator existedItemIterator = PIContract.PITaskEntity.newEntityIterator(existedItemCursor, null);
				if (existedItemIterator.hasNext()) {
			        ContentValues localValues = existedItemIterator.next().getEntityValues();

			        localId = localValues.getAsLong("_id");
			        // A dirty local row wins over the server copy: it is sent back up instead of
			        // being overwritten by the server values.
			        if (localValues.getAsInteger("dirty") != 0) { 		        	
			        	ModelGTaskTask task = deviceToServer(ctx, localValues);
			        	String taskList = ctx.mTaskListIndex.get(remoteTask.getId());
			        	// Replaces the default list's real id with the engine's default folder id
			        	// before comparing it with the target list from deviceToServer.
			        	if (ctx.mDefaultTaskList != null && taskList.equals(ctx.mDefaultTaskList.getId())) taskList = GTaskSyncEngine.DEFAULT_FOLDER_ID;
			        	// A change of list is sent as a delete plus an insert with the id cleared;
			        	// InsertCallback then records the new id.
			        	if (!taskList.equals(task.mTaskList)) { // MOVED ?
			        		ctx.mClient.tasks().delete(ctx.mTaskListIndex.get(remoteTask.getId()), remoteTask.getId()).queue(request, new DeleteCallback(remoteTask.getId(), operationList, ctx.mAccount.mTaskCalendarId));
			        		task.mTask.setId(null);
			        		ctx.mClient.tasks().insert(task.mTaskList, task.mTask).queue(request, new InsertCallback(task.mLocalId, task.mTaskList, operationList));	
			        	}
			        	else {
			        		ctx.mClient.tasks().update(task.mTaskList, task.mTask.getId(), task.mTask).queue(request, new UpdateCallback(task.mLocalId, operationList));						        			
			        	}
			        }
			        else {
			        	// A clean row takes the server values, including a cleared dirty flag.
			        	ContentValues values = serverToDevice(ctx, remoteTask, localId);
			        	values.put("calendar_id", ctx.mAccount.mTaskCalendarId);
			        	
			        	operationList.add(ContentProviderOperation.newUpdate(
			                    PIContract.PITasks.CONTENT_URI.buildUpon()
			                    	.appendQueryParameter("caller_is_syncadapter", "true")
			                    	.appendPath("" + (localId)).build())
			                    	.withValues(values)
			                    	.build());	
			        }
			    }
				existedItemIterator.close();
			
				// localId stays 0 when no row matched, so the server task is inserted as a new
				// local row.
				if (localId == 0) {
					ContentValues values = serverToDevice(ctx, remoteTask, localId);
					values.put("calendar_id", ctx.mAccount.mTaskCalendarId);
					
					// Add it to the local storage
					operationList.add(ContentProviderOperation.newInsert(PIContract.PITasks.CONTENT_URI)
			    	        .withValues(values)
			    	        .build());
				}
			}
		}
		
	    // Delete local tasks which have been removed from the server 
		if (!isFirstSync) {
			// Deleted and hidden server tasks are removed locally by matching their id suffix; on
			// a first sync the list call does not request them.
			for (Task remoteTask: deletedList) {
				operationList.add(ContentProviderOperation.newDelete(
						PIContract.PITasks.CONTENT_URI.buildUpon()
		                	.appendQueryParameter("caller_is_syncadapter", "true")
		               .build())
		               .withSelection("_sync_id LIKE ? AND calendar_id=" + ctx.mAccount.mTaskCalendarId, new String[] {"%," + remoteTask.getId()})
		               .build());	

			}
		}
		
		// Flushes everything queued so far before dirty rows are read again, so rows cleaned by
		// the callbacks are not pushed a second time.
		applyChanges(cr, request, operationList);
		operationList.clear();

		// Push the remaining local modifications to the server
		BatchRequest modifyRequest = ctx.mClient.batch();
		// Rows still dirty here were not cleaned by the stages above; rows without a server id are
		// skipped.
		ArrayList<ParcelableEntity> list = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, ctx.mAccount.mTaskCalendarId);
		if (list.size() != 0) {
			ArrayList<ModelGTaskTask> moveTasks = new ArrayList<ModelGTaskTask>();			
			for (ParcelableEntity item: list) {
		        ContentValues values = item.getEntityValues();
		        ModelGTaskTask t = ModelGTaskTask.deviceToServer(ctx, values);
		        if (!TextUtils.isEmpty(t.mTask.getId())) {
		        	moveTasks.add(t);
		        	
		        	String oldTaskList = t.mOldTaskList;
		        	// A stored list that differs from the target list means the task changed
		        	// folder, which is sent as a delete plus an insert.
		        	if (oldTaskList != null && !oldTaskList.equals(t.mTaskList)) {
						ctx.mClient.tasks().delete(t.mOldTaskList, t.mTask.getId()).queue(modifyRequest, new DeleteCallback(t.mTask.getId(), operationList, ctx.mAccount.mTaskCalendarId));
						t.mTask.setId(null);
						ctx.mClient.tasks().insert(t.mTaskList, t.mTask).queue(modifyRequest, new InsertCallback(t.mLocalId, t.mTaskList, operationList));		        		
		        	}
		        	else {
		        		ctx.mClient.tasks().update(t.mTaskList, t.mTask.getId(), t.mTask).queue(modifyRequest, new UpdateCallback(t.mLocalId, operationList));		        		
		        	}
		        }
			}
			if (moveTasks.size() != 0) {
				
				// 1.execute list
				applyChanges(cr, modifyRequest, operationList); 
	    		operationList.clear();

	    		// 2. move tasks
				modifyRequest = ctx.mClient.batch();
				// Parents are set by moves only after the updates are applied, using each row's
				// current server id, which an insert above may have just replaced.
				for (ModelGTaskTask t: moveTasks) {
					try {
						String newParent = t.mTask.getParent();
						ctx.mClient.tasks().move(t.mTaskList, getSyncIdById(ctx.mCtx, PIContract.PITasks.CONTENT_URI, t.mLocalId)).setParent(newParent).queue(modifyRequest, new EmptyCallback());					
					} catch (Exception ex) {
						Log.i("PIA3", "Task move exception", ex);
					}
				}
			}
		}
		
		// Runs the move batch; when nothing was queued, applyChanges skips the request and applies
		// only pending operations.
		applyChanges(cr, modifyRequest, operationList); 
		
	}
	
	/**
	 * On a successful insert, clears the row's dirty flag and stores "list,newId" as its _sync_id.
	 * The operation is only added to the shared list and takes effect at the next applyChanges.
	 * Failures are logged and leave the row dirty.
	 */
	static class InsertCallback extends JsonBatchCallback<Task> {
		long mLocalId; 
		ArrayList<ContentProviderOperation> mOperations;
		String mTaskList;

	    public InsertCallback(long localId, String taskId, ArrayList<ContentProviderOperation> operations) {
	    	mLocalId = localId;
	    	mTaskList = taskId;
	    	mOperations = operations;
	    }
	    
		@Override
		public void onSuccess(Task task, HttpHeaders headers) throws IOException {
			Uri uri = PIContract.PITasks.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath(Long.toString(mLocalId)).build();			
			mOperations.add(ContentProviderOperation.newUpdate(uri)
					.withValue("dirty", 0)
	    	        .withValue("_sync_id", "" + mTaskList +"," + task.getId())
	    	        .build());			
		}
		
		@Override
		public void onFailure(GoogleJsonError error, HttpHeaders headers)  throws IOException {
			Log.w("PIA3", error.toString());
		}
	}

	/**
	 * Clears the dirty flag of the updated row once the server accepts the change; the row keeps
	 * its _sync_id.
	 */
	static class UpdateCallback extends JsonBatchCallback<Task> {
		long mLocalId; 
		ArrayList<ContentProviderOperation> mOperations;
		
	    public UpdateCallback(long localId, ArrayList<ContentProviderOperation> operations) {
	    	mLocalId = localId;
	    	mOperations = operations;
	    }
	    
		@Override
		public void onSuccess(Task task, HttpHeaders headers) throws IOException {
			Uri uri = PIContract.PITasks.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath(Long.toString(mLocalId)).build();			
			mOperations.add(ContentProviderOperation.newUpdate(uri)
					.withValue("dirty", 0)
	    	        .build());			
		}
		
		@Override
		public void onFailure(GoogleJsonError error, HttpHeaders headers)  throws IOException {
			Log.w("PIA3", error.toString());
		}
	}

	
	/**
	 * Used for moves, which change nothing locally; only failures are logged.
	 */
	static class EmptyCallback extends JsonBatchCallback<Task> {
		@Override
		public void onSuccess(Task task, HttpHeaders headers) throws IOException {
		}
		
		@Override
		public void onFailure(GoogleJsonError error, HttpHeaders headers)  throws IOException {
			Log.w("PIA3", error.toString());
		}
	}

	/**
	 * Once the server delete succeeds, removes local rows in one calendar that are marked deleted
	 * and whose _sync_id ends with this id.
	 */
	static class DeleteCallback extends JsonBatchCallback<Void> {
		String mUid;
		long mCalendarId;
		ArrayList<ContentProviderOperation> mOperations;
		
	    public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long calendarId) {
	    	mUid = uid;
	    	mOperations = operations;
	    	mCalendarId = calendarId;
	    }
	    
		@Override
		public void onSuccess(Void result, HttpHeaders headers) throws IOException {
			Uri uri = PIContract.PITasks.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build();			
			mOperations.add(ContentProviderOperation.newDelete(uri)
	    	        .withSelection("_sync_id LIKE ? AND deleted=1 AND calendar_id=" + mCalendarId, new String[] {"%," + mUid})
	    	        .build());	
		}
		
		@Override
		public void onFailure(GoogleJsonError error, HttpHeaders headers)  throws IOException {
			Log.w("PIA3", error.toString());
		}
	}
	
	/**
	 * Fills in each parent's real server id, read from the parent's row after the first batch; a
	 * parent whose own insert failed gives null.
	 */
	private static void updateParentId(GTaskSyncEngine ctx, ArrayList<ModelGTaskTask> invalidParents) {
		Iterator<ModelGTaskTask> it = invalidParents.iterator();
		while (it.hasNext()) {
			ModelGTaskTask t = it.next();
			t.mTask.setParent(getSyncIdById(ctx.mCtx, PIContract.PITasks.CONTENT_URI, t.mLocalParentId));
		}
	}
	
	/**
	 * Collects the tasks updated at or after lastSync across the engine's task lists: active ones
	 * go to newList, deleted or hidden ones to deleteList, and each task's list is recorded in
	 * mTaskListIndex. newList is then ordered so that tasks without a parent come first.
	 */
	public static void getTasksModifiedDeletedAfter(GTaskSyncEngine ctx, long lastSync, ArrayList<Task> newList, ArrayList<Task> deleteList) throws IOException {
		BatchRequest batch = null;
		// A lastSync of 0 becomes the epoch as the updatedMin bound, so a first sync fetches every
		// task.
		DateTime date = new DateTime(lastSync, 0);
		
		for (TaskList taskList: ctx.mTaskLists) {
			try {
				if (batch == null) {
					batch = ctx.mClient.batch();
				}

				Tasks.TasksOperations.List listCall = ctx.mClient.tasks()
				.list(taskList.getId());

				listCall.setMaxResults(50000);
				listCall.setUpdatedMin(date.toStringRfc3339());
				listCall.setShowCompleted(true);
				// Deleted and hidden tasks are requested only on incremental syncs, which are the
				// only runs where syncTasks acts on deleteList.
				listCall.setShowDeleted(lastSync > 0);
				listCall.setShowHidden(lastSync > 0);

				class TaskListCallback extends JsonBatchCallback<com.google.api.services.tasks.model.Tasks> {
					TaskList mTaskList;
										
					public TaskListCallback(TaskList taskList) {
						mTaskList = taskList;
					}

					@Override
					public void onSuccess(com.google.api.services.tasks.model.Tasks taskPage, HttpHeaders headers)
							throws IOException {
						if (taskPage != null && taskPage.getItems() != null) {
							for (Task t : taskPage.getItems()) {
								// Tasks with a null or empty title are ignored entirely, including
								// for the list index.
								if (t.getTitle() != null && t.getTitle().length() != 0) {
									if (t.getDeleted() != null && t.getDeleted()) {
										deleteList.add(t);
									} 
									else if (t.getHidden() != null && t.getHidden()) {
										deleteList.add(t);
									}
									else {									
										newList.add(t);
									}
									
									ctx.mTaskListIndex.put(t.getId(), mTaskList.getId()); 
								}
							}
						}
						if (taskPage != null && !TextUtils.isEmpty(taskPage.getNextPageToken())) {
							// Further pages are fetched synchronously with the same call object
							// and fed back through onSuccess, so all pages of one list are handled
							// before this callback returns.
							onSuccess(listCall.setPageToken(taskPage.getNextPageToken()).execute(), headers);
						}
					}


					@Override
					public void onFailure(GoogleJsonError error, HttpHeaders headers)
							throws IOException {
						// The exception reaches batch.execute, whose exceptions are caught and
						// ignored below.
						throw new IOException("Error getting tasks from the server");
					}
				};
				
				listCall.queue(batch, new TaskListCallback(taskList));
				
				// Incremental syncs share one batch; a full sync runs one batch per task list
				if (lastSync != 0) {
					continue;
				}
			} catch (Exception ex) {
				// A failure while building a call is logged and the list skipped; the batch object
				// is kept for the next list.
				Log.e("PIA3", "Getting list of tasks exception", ex);
				continue;
			} 
			try {
				batch.execute();
			} catch (Exception ex) {	
			}
			// A full sync discards the executed batch so the next list starts a new one.
			batch = null;
		}
		
		try {
			// Runs the shared incremental batch, or one left over from a skipped list; an empty
			// batch is not executed.
			if (batch != null && batch.size() != 0) { 
				batch.execute();
			}				
		} catch (Exception ex) {	
		}
		
		// Tasks without parents first
		Collections.sort(newList, new Comparator<Task>() {
			@Override
			public int compare(Task lhs, Task rhs) {
				// Tasks that both have a parent, or both lack one, compare equal, and
				// Collections.sort is stable, so server order is kept within each group; only a
				// null parent counts as none.
				if ( (lhs.getParent() == null && rhs.getParent() == null) || (lhs.getParent() != null && rhs.getParent() != null))  {
					return 0;
				}
				else if (lhs.getParent() == null) {
					return -1;
				}
				else {
					return 1;
				}
			}			
		});
		
	}

	/**
	 * The server batch runs first because its callbacks fill operationList, and those operations
	 * must go into the same applyBatch. A failure of applyBatch is only logged; any other failure
	 * is passed to the caller as an IOException.
	 */
	public static void applyChanges(ContentResolver cr, BatchRequest request, ArrayList<ContentProviderOperation> operationList) throws IOException {
		try {
			if (request.size() != 0) {
				request.execute();
			}
			if (operationList.size() != 0) {
				try {
					// Every operation in the list is applied in a single applyBatch call under
					// this provider authority.
					cr.applyBatch("net.ixsaza.informant.data", operationList);
				} catch (Exception ex) {
					Log.e("PIA3", "Error while applying changes", ex);					
				}
			}
		}
		catch (Exception ex) {				
			throw new IOException("Error while applying changes", ex);
		}
	}
	
	/**
	 * Returns the task-id half of the row's _sync_id, or null when the row is missing, has no sync
	 * id, or the value does not split in two; a stored "L1,T9" yields "T9".
	 */
	public static String getSyncIdById(Context ctx, Uri uri, long id) {
		String syncId = null;
		Cursor cursor = ctx.getContentResolver().query(uri.buildUpon().appendPath("" + id).build(),  
				new String[] {"_sync_id"}, 
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (!TextUtils.isEmpty(cursor.getString(0))) {
					String[] rez = TextUtils.split(cursor.getString(0), ",");
					if (rez.length == 2) {
						syncId = rez[1];
					}
				}
			}
			cursor.close();
		}
		return syncId;
	}
	
	/**
	 * Returns the _id of the first row whose _sync_id ends with ",syncId", or 0 when none does;
	 * rows from every calendar are searched.
	 */
	public static long getIdBySyncId(Context ctx, Uri uri, String syncId) {
		long id = 0;
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[] {"_id"}, 
				"_sync_id LIKE ?", new String[] { "%," + syncId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}
	

}
