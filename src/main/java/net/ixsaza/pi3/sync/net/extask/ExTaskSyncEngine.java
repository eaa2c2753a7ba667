/*
 * Runs one Exchange task sync for an account: it builds an ExchangeService from the account's
 * credentials and URI, syncs folders, then loads local lookup tables into public fields and hands
 * the whole engine to ModelExTaskTask.syncTasks. The folder index is built before and again after
 * ModelExTaskFolder.syncFolders, and the task, tag and reminder indices are built after it. Calls
 * for an account already marked syncing return at once. startSync and endSync bracket the work,
 * and any exception ends in a log line and an error broadcast rather than a throw.
 */
package net.ixsaza.pi3.sync.net.extask;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.StringList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.extask.model.ModelExTaskFolder;
import net.ixsaza.pi3.sync.net.extask.model.ModelExTaskTask;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Handle all synchronizations relating to Exchange tasks.
 */
@SuppressWarnings("unused")
public class ExTaskSyncEngine extends BaseSyncEngine {


    /**
     * Replaced with a new instance on each syncAccountOld run. Like the indices below it is
     * public, and the engine is passed whole to both model sync calls.
     */
    public ExchangeService mService;

    // Indices used in synchronizing with server
    public BiMap<String, Long> mFolderIndex;
    /**
     * Built from the _sync_id and _id columns of tasks in the account's task calendar only.
     */
    public BiMap<String, Long> mTaskIndex;
    /**
     * Local task id to the titles of all its tags, grouped from the task/tag link rows.
     */
    public HashMap<Long, StringList> mTaskTagIndex;
    /**
     * Local task id to a single reminder date. Because rows arrive sorted by date and only the
     * first per task is kept, this is the earliest one.
     */
    public HashMap<Long, Long> mTaskReminderIndex;
    /**
     * Tag title to tag id, read with the account_id of mAccount.
     */
    public BiMap<String, Long> mTagIndex;


    /**
     * Constructor.
     */
    public ExTaskSyncEngine(Context ctx) {
        super(ctx);
    }

    /**
     * Account syncing is not performed by this engine.
     */
    @Override
    public void syncAccount(SyncAccount a) {
    }

    /**
     * Old account sync call.
     */
    public void syncAccountOld(SyncAccount a) {
        // Don't run the same account twice concurrently
        if (isSyncing(a.mId))
            return;


        // This must run before the indices are built, because they read mAccount.mId.
        super.syncAccount(a);
        startSync(a.mId);

        try {
            reportProgress(R.string.message_sync_authenticating, -1, -1);
            ContentResolver resolver = mCtx.getContentResolver();

            // Get service for communicating with server
            mService = new ExchangeService();

            WebCredentials wc;
            // The domain is passed only when present and non-empty; otherwise the two-argument
            // credentials are used.
            if (!TextUtils.isEmpty(a.mExtraParams.optString(Exchange.KEY_DOMAIN, null)))
                wc = new WebCredentials(a.mUsername, a.mPassword, a.mExtraParams.optString(Exchange.KEY_DOMAIN, null));
            else
                wc = new WebCredentials(a.mUsername, a.mPassword);
            mService.setCredentials(wc);
            mService.setUrl(URI.create(a.mExtraParams.getString(Exchange.KEY_URI)));

            // Set current sync time
            long currentSync = System.currentTimeMillis();

            // Sync folders on server
            mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);
            // The index is rebuilt after syncFolders so the task sync sees the folder table as
            // that step left it.
            ModelExTaskFolder.syncFolders(this);
            mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);

            // Build indices and perform syncing
            mTaskIndex = SyncUtils.buildIndexAndCloseCursor(resolver.query(PIContract.PITasks.CONTENT_URI, new String[]{ "_sync_id", "_id" }, "calendar_id=" + a.mTaskCalendarId, null, null));
            mTaskTagIndex = new HashMap<Long, StringList>();
            Cursor taskTags = resolver.query(PIContract.PITasksTags.CONTENT_URI,
                    new String[] { "task_id", "tag_title" }, null, null, "task_id");
            // A null cursor leaves the tag map empty instead of failing.
            if (taskTags != null) {
                if (taskTags.moveToFirst()) {
                    do {
                        long taskId = taskTags.getLong(0);
                        String tag = taskTags.getString(1);
                        // A task seen before has its list extended; otherwise a one-tag list is
                        // started for it.
                        if (mTaskTagIndex.containsKey(taskId))
                            mTaskTagIndex.get(taskId).add(tag);
                        else {
                            StringList newList = new StringList();
                            newList.add(tag);
                            mTaskTagIndex.put(taskId, newList);
                        }
                    } while (taskTags.moveToNext());
                }
                taskTags.close();
            }
            mTaskReminderIndex = new HashMap<Long, Long>();
            // Sorting by date is what lets the first-seen rule below pick the earliest reminder.
            // Example: task 7 with dates 500 and 300 arrives as 300 then 500, so 300 is kept.
            Cursor reminders = resolver.query(PIContract.PIReminders.CONTENT_URI, new String[]{ "parent_id", "date" },
                    "parent_type=1", null, "date");
            if (reminders != null) {
                if (reminders.moveToFirst()) {
                    do {
                        long taskId = reminders.getLong(0);
                        long remind = reminders.getLong(1);
                        if (!mTaskReminderIndex.containsKey(taskId))
                            mTaskReminderIndex.put(taskId, remind);
                    } while (reminders.moveToNext());
                }
                reminders.close();
            }
            // The query carries caller_is_syncadapter and the account id as URI parameters.
            mTagIndex = SyncUtils.buildIndexAndCloseCursor(resolver.query(
                    PIContract.PITags.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendQueryParameter("account_id", "" + mAccount.mId).build(),
                    new String[]{ "tag_title", "_id" }, null, null, null));
            ModelExTaskTask.syncTasks(this);

            // Save the current timestamp for next sync
            a.mLastSync = currentSync;
            // The timestamp taken before syncing began is saved, and only when no exception
            // occurred.
            SyncPrefs.getInstance(mCtx).updateAccount(a);
        } catch (Exception e) {
            // Errors are not rethrown; the user sees the error_exchange_sync string through a
            // broadcast.
            Log.e("PIA3", "ExTask sync exception", e);

            // Forward error to user
            mCtx.sendBroadcast(new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR")
                    .putExtra("stringResource", R.string.error_exchange_sync));
        } finally {
            // Runs on success, early failure and exception alike, so the account never stays
            // marked as syncing.
            reportFinish();
            endSync(a.mId);
        }
    }

}
