/*
 * Syncs one account with Google Tasks: syncAccount builds an OAuth2-authorized Tasks client, runs
 * folder sync through ModelGTaskFolder.syncFolders, builds a folder index, then runs task sync
 * through ModelGTaskTask.syncTasks, and finally stores the server clock and the sync start time on
 * the account. The public fields are state shared with those model classes during a run, so their
 * order matters: mTaskLists is reset before folder sync, and mFolderIndex is built only after
 * folders are written locally. Any exception is logged and broadcast as an error, and the finally
 * block always reports finish and clears the syncing mark.
 */
package net.ixsaza.pi3.sync.net.google.tasks;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.google.tasks.model.ModelGTaskFolder;
import net.ixsaza.pi3.sync.net.google.tasks.model.ModelGTaskTask;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Sync engine for Google Tasks.
 */
public class GTaskSyncEngine extends BaseSyncEngine {

    /**
     * The Tasks API alias for the user's default list; used as the fallback list id and fetched
     * during folder sync.
     */
    public static final String DEFAULT_FOLDER_ID = "@default";

    public Tasks mClient;

    public ArrayList<TaskList> mTaskLists;

    /**
     * Keys are server list ids and values local folder ids; folderIdToTaskList reads it by value.
     */
    public BiMap<String, Long> mFolderIndex;

    public HashMap<String, String> mTaskListIndex;

    // The default task list that tasks with no folder reside in.
    public TaskList mDefaultTaskList;

    /** Setting (default shared preferences): the Tasks service's root URL in place of the library's. */
    public static final String PREF_ROOT_URL = "googleTasksRootUrl";

    /**
     * Falls back to Tasks.DEFAULT_ROOT_URL when the preference is unset.
     */
    public static String getRootUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_ROOT_URL, Tasks.DEFAULT_ROOT_URL);
    }

    public GTaskSyncEngine(Context ctx) {
        super(ctx);
    }

    public String folderIdToTaskList(Long id) {
        if (id == null || id == 0L || !mFolderIndex.containsValue(id))
            return DEFAULT_FOLDER_ID;
        else
            return mFolderIndex.getKeyByValue(id);
    }

    @Override
    public void syncAccount(SyncAccount account) {
        // A second call for an account that is already syncing returns at once.
        if (isSyncing(account.mId))
            return;
        super.syncAccount(account);
        startSync(account.mId);

        try {
            // Authenticate with the server
            reportProgress(R.string.message_sync_authenticating, -1, -1);
            // Taken before any network call and saved as mLastSync only if the whole run succeeds.
            long startTmpLastSyncTime = System.currentTimeMillis();

            HashSet<String> scopes = new HashSet<String>();
            scopes.add("https://www.googleapis.com/auth/tasks");

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    mCtx, scopes);
            credential.setSelectedAccountName(account.mUsername);

            mClient = new com.google.api.services.tasks.Tasks.Builder(
                    AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                    credential).setApplicationName("PocketInformantAndroid/4.0")
                    .setRootUrl(getRootUrl(mCtx))
                    .build();

            // Sync folders / task lists
            reportProgress(R.string.message_sync_folders, -1, -1);
            // Reset each run because the list callback in syncFolders appends to it.
            mTaskLists = new ArrayList<TaskList>();
            ModelGTaskFolder.syncFolders(this);

            // Generate index of folders
            mFolderIndex = SyncUtils.buildFolderIndex(mCtx.getContentResolver(), mAccount.mId);

            // Sync tasks
            reportProgress(R.string.message_sync_tasks, -1, -1);
            mTaskListIndex = new HashMap<String, String>();

            ModelGTaskTask.syncTasks(this);

            // Update the stored server time
            account.mLastServerChange = getServerTime();
            // Reached only when folder and task sync finished without throwing, so a failed run
            // leaves the previous times stored.
            account.mLastSync = startTmpLastSyncTime;
            SyncPrefs.getInstance(mCtx).updateAccount(account);

        } catch (Exception e) {
            Log.e("PIA3", "GTask sync exception", e);
            // The error is only broadcast; the exception is not rethrown.
            mCtx.sendBroadcast(new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR")
                    .putExtra("stringResource", R.string.error_google_tasks_sync));
        } finally {
            reportFinish();
            endSync(account.mId);
        }
    }

    /**
     * Sends a tasklists list request without parsing the body and reads the HTTP Date header as
     * server time. The response is disconnected even if reading headers fails. The pattern uses
     * Locale.US so English day and month names parse on any device locale; a missing header makes
     * parse throw, which syncAccount's catch handles.
     */
    public long getServerTime() throws Exception {
        HttpResponse response = mClient.tasklists().list().executeUnparsed();
        String dateHeader;
        try {
            dateHeader = response.getHeaders().getDate();
        } finally {
            response.disconnect();
        }
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        return fmt.parse(dateHeader).getTime();
    }

}
