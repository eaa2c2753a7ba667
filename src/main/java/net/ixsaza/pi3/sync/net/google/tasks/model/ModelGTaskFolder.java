/*
 * Two-way sync of local folders with Google Tasks lists in three phases, each a server batch
 * followed by a local batch of provider operations. Phase one uploads new folders, deletes removed
 * ones and fetches all lists plus the default list; phase two reconciles each fetched list with
 * its local row and deletes rows the server no longer has; phase three patches folders that are
 * still modified. Batch callbacks never write the database themselves: they append to a shared
 * operation list that applyChanges applies after the batch runs, so executing before applying is
 * required.
 */
package net.ixsaza.pi3.sync.net.google.tasks.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelGTaskFolder {

    /**
     * Columns requested from SyncUtils.getModifiedFolders; deviceToServer reads _sync_id and
     * folder_title, and InsertCallback reads _id.
     */
    public static final String[] PROJECTION_FOLDER = new String[] {
            "_id",
            "_sync_id",
            "folder_title"
    };

    /**
     * Needs parent.mClient, parent.mAccount and a non-null parent.mTaskLists. Throws IOException
     * when a batch fails, including when the list fetch fails.
     */
    public static void syncFolders(final GTaskSyncEngine parent) throws IOException {
        final ContentResolver cr = parent.mCtx.getContentResolver();
        // A zero last server change marks the first sync, when queued deletions are skipped.
        boolean isFirstSync = (parent.mAccount.mLastServerChange == 0);

        // Shared by the callbacks and the local apply steps; cleared between phases.
        final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

        // Send new and changed tasklists
        BatchRequest bUpdate = parent.mClient.batch();

        for (ParcelableEntity entity : SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER,
                parent.mAccount.mId)) {
            ContentValues cv = entity.getEntityValues();

            // Only folders without a server id are inserted here; modified folders that have one
            // are patched in later phases.
            if(TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
                //It's a new one.
                TaskList newTaskList = deviceToServer(cv);

                parent.mClient.tasklists().insert(newTaskList).queue(bUpdate,
                        new InsertCallback(cv, mOperations));
            }
        }

        // Delete deleted tasklists
        if (!isFirstSync) {
            for (String uid : SyncUtils.getDeletedFolders(cr, parent.mAccount.mId)) {
                // On success DeleteCallback removes the matching local row.
                parent.mClient.tasklists().delete(uid).queue(bUpdate,
                        new DeleteCallback(uid, mOperations, parent.mAccount.mId));
            }
        }

        // Receive changed folders
        parent.mClient.tasklists().list().queue(bUpdate, new JsonBatchCallback<TaskLists>() {
            @Override
            public void onSuccess(TaskLists taskLists, HttpHeaders responseHeaders) throws IOException {
                for(TaskList tl : taskLists.getItems()) {
                    Log.i("PIA3", "Task List received:" + tl.getTitle());
                    parent.mTaskLists.add(tl);
                }

                // Further pages are fetched with direct execute calls inside the callback, so
                // every list is in mTaskLists before the batch returns.
                String nextToken = taskLists.getNextPageToken();
                while(!TextUtils.isEmpty(nextToken)) {
                    Tasks.Tasklists.List tasklistsListRequest = parent.mClient.tasklists().list();
                    tasklistsListRequest.setPageToken(nextToken);
                    taskLists = tasklistsListRequest.execute();

                    for(TaskList tl : taskLists.getItems()) {
                        Log.i("PIA3", "Task List received:" + tl.getTitle());
                        parent.mTaskLists.add(tl);
                    }

                    nextToken = taskLists.getNextPageToken();
                }
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                Log.i("PIA3", "Exception on task list receiving\n" + e.toString());
                // Throwing here makes the batch execution fail, which ends the whole sync instead
                // of reconciling against a partial list.
                throw new IOException("Error receiving the list of task lists, stop the sync");
            }
        });

        // Fetched so the default list can be skipped below; on failure mDefaultTaskList is left as
        // is, since nothing here resets it.
        parent.mClient.tasklists().get(GTaskSyncEngine.DEFAULT_FOLDER_ID).queue(bUpdate, new JsonBatchCallback<TaskList>() {
            @Override
            public void onSuccess(TaskList taskList, HttpHeaders responseHeaders) throws IOException {
                parent.mDefaultTaskList = taskList;
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                Log.i("PIA3", "Exception on default task list receiving\n" + e.toString());
            }
        });

        // Runs the batch first so inserts and deletes added by the callbacks are in the list when
        // it is applied.
        applyChanges(cr, bUpdate, mOperations);

        // Apply changed tasklists to local database
        BatchRequest bUpdate2 = parent.mClient.batch();
        mOperations.clear();
        //Store the updated lists inside this call.
        HashSet<String> updatedIds = new HashSet<String>();
        for(TaskList taskList : parent.mTaskLists) {
            String taskListId = taskList.getId();
            // The default list never gets a local folder and is not added to updatedIds, so a
            // local row carrying its id is deleted below.
            if(parent.mDefaultTaskList != null && taskListId.equals(parent.mDefaultTaskList.getId()))
                continue;
            updatedIds.add(taskListId);
            long entityId = 0;
            boolean folderDirty = false;
            // The folder is matched by server id within this account only.
            Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI,
                    new String[] { "_id", "folder_title", "dirty" },
                    "_sync_id=? AND folder_account_id=" + parent.mAccount.mId, new String[] { taskList.getId() }, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    entityId = c.getLong(0);
                    String localFolderName = c.getString(1);
                    folderDirty = c.getInt(2) == 1;
                    // Differing titles are resolved by the dirty flag: a dirty local row wins and
                    // is patched to the server, otherwise the server title overwrites the local
                    // one. For example, server "Work" and dirty local "Job" sends "Job". Dirty
                    // rows with equal titles are left for phase three.
                    if(!taskList.getTitle().equals(localFolderName)) {
                        if(folderDirty) {
                            taskList.setTitle(localFolderName);
                            parent.mClient.tasklists().patch(taskList.getId(), taskList).queue(bUpdate2, new PatchCallback(entityId, mOperations));
                        } else {
                            mOperations.add(ContentProviderOperation
                                    .newUpdate(getContentUri().appendPath("" + entityId).build())
                                    .withValues(serverToDevice(taskList)).build());
                        }
                    }
                }
                c.close();
                // An entityId still 0 means no local row matched, so the list is inserted as a new
                // folder.
                if(entityId == 0) {
                    //This folder doesn't exists in the database, we add it now.
                    ContentValues cv = serverToDevice(taskList);
                    cv.put("folder_account_id", parent.mAccount.mId);
                    mOperations.add(ContentProviderOperation.newInsert(getContentUri().build())
                        .withValues(cv).build());
                }
            }
        }
        //Deleting the folders on Phone that we couldn't find in the updatedIds HashSet.
        Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_sync_id", "_id" }, "folder_account_id=" + parent.mAccount.mId, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                do {
                    // Rows without a server id are local folders not yet uploaded and are kept;
                    // every other row whose id the server did not return is deleted.
                    if(!TextUtils.isEmpty(c.getString(0)) && !updatedIds.contains(c.getString(0))) {
                        //Delete
                        mOperations.add(ContentProviderOperation.newDelete(getContentUri().appendPath("" + c.getLong(1)).build()).build());
                    }
                } while(c.moveToNext());
            }
            c.close();
        }

        // Applies patches from phase two and the queued local updates, inserts and deletes.
        applyChanges(cr, bUpdate2, mOperations);

        // Send modified lists
        ArrayList<ParcelableEntity> modified = SyncUtils.getModifiedFolders(cr,
                PROJECTION_FOLDER, parent.mAccount.mId);
        // Covers folders still reported as modified after the earlier phases, such as dirty ones
        // whose titles matched or whose server calls failed.
        if (modified.size() != 0) {
            BatchRequest b = parent.mClient.batch();
            mOperations.clear();
            for (ParcelableEntity entity : modified) {
                TaskList taskList = deviceToServer(entity.getEntityValues());
                // Folders still lacking a server id are skipped, as there is no list to patch.
                if(!TextUtils.isEmpty(taskList.getId()))
                    parent.mClient.tasklists().patch(taskList.getId(), taskList).queue(b, new PatchCallback(entity.getEntityValues().getAsLong("_id"), mOperations));
            }

            // Skips the server call when nothing was queued.
            if (b.size() != 0)
                b.execute();

            if (mOperations.size() != 0) {
                try {
                    // A local failure is only logged, so the sync goes on with rows left dirty.
                    cr.applyBatch("net.ixsaza.informant.data", mOperations);
                } catch (Exception e) {
                    Log.e("PIA3", "", e);
                }
            }
        }
    }

    /**
     * Server requests run before local operations because callbacks fill the list during
     * execution. Server failures propagate as IOException; local failures are logged and
     * swallowed.
     */
    private static void applyChanges(ContentResolver cr, BatchRequest b,
                                     ArrayList<ContentProviderOperation> mOperations) throws IOException {
        // Send requests to server
        if (b.size() != 0)
            b.execute();

        // Apply changes to local database
        if (mOperations.size() != 0) {
            try {
                cr.applyBatch("net.ixsaza.informant.data", mOperations);
            } catch (Exception e) {
                Log.e("PIA3", "Error while applying changes", e);
            }
        }
    }

    /**
     * On success clears the dirty flag of local row mId; a failure is ignored, so the row stays
     * dirty.
     */
    static class PatchCallback extends JsonBatchCallback<TaskList> {
        long mId;
        ArrayList<ContentProviderOperation> mOperations;

        public PatchCallback(long id, ArrayList<ContentProviderOperation> operations) {
            mId = id;
            mOperations = operations;
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }

        @Override
        public void onSuccess(TaskList taskList, HttpHeaders responseHeaders) throws IOException {
            mOperations.add(ContentProviderOperation
                    .newUpdate(getContentUri().appendPath("" + mId)
                            .build())
                    .withValue("dirty", 0).build());
        }
    }

    /**
     * On success stores the new list's server id as _sync_id and clears dirty, linking the local
     * row to it; a failure leaves _sync_id empty, so phase two keeps the row.
     */
    static class InsertCallback extends JsonBatchCallback<TaskList> {
        ContentValues mCv;
        ArrayList<ContentProviderOperation> mOperations;

        public InsertCallback(ContentValues cv, ArrayList<ContentProviderOperation> operations) {
            this.mCv = cv;
            this.mOperations = operations;
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }

        @Override
        public void onSuccess(TaskList taskList, HttpHeaders responseHeaders) throws IOException {
            ContentValues updateCv = new ContentValues();
            updateCv.put("_sync_id", taskList.getId());
            updateCv.put("dirty", 0);
            mOperations.add(ContentProviderOperation
                    .newUpdate(getContentUri().appendPath(mCv.getAsString("_id"))
                            .build()).withValues(updateCv).build());
        }
    }

    /**
     * Deletes by server id and account through a selection, as the local _id is not known here.
     */
    static class DeleteCallback extends JsonBatchCallback<Void> {
        String mUid;
        ArrayList<ContentProviderOperation> mOperations;
        long mAccountId;

        public DeleteCallback(String uid, ArrayList<ContentProviderOperation> mOperations, long accountId) {
            this.mUid = uid;
            this.mOperations = mOperations;
            this.mAccountId = accountId;
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }

        @Override
        public void onSuccess(Void aVoid, HttpHeaders responseHeaders) throws IOException {
            mOperations.add(ContentProviderOperation.newDelete(getContentUri().build())
                    .withSelection("_sync_id=? AND folder_account_id=" + mAccountId, new String[] { mUid })
                    .build());
        }
    }

    public static TaskList deviceToServer(ContentValues cv) {
        TaskList tl = new TaskList();
        // The id is null for folders never uploaded, which lets the server assign one on insert.
        tl.setId(cv.getAsString("_sync_id"));
        tl.setTitle(cv.getAsString("folder_title"));
        return tl;
    }

    /**
     * Sets dirty to 0 so server values are not sent back; folder_account_id is not set and must be
     * added for inserts.
     */
    public static ContentValues serverToDevice(TaskList tl) {
        ContentValues cv = new ContentValues();
        cv.put("folder_title", tl.getTitle());
        cv.put("_sync_id", tl.getId());
        cv.put("dirty", 0);
        return cv;
    }

    static Uri.Builder getContentUri() {
        // Every folder write in this file uses a URI with this query flag.
        return PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
    }

}
