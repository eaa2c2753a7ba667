/*
 * Supplies the CreateAccount continuation for task accounts, which runs TaskAuthAsyncTask for the
 * chosen name. The task builds a Tasks client for the tasks scope and checks authorization in the
 * background by listing task lists. On success it inserts a calendar row for the account's tasks
 * through PIContract, stores a type 3 SyncAccount holding that row's id, and then runs onCreate.
 */
package net.ixsaza.pi3.sync.ui.google.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;

import java.util.HashSet;
import java.util.UUID;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Google Task authentication helpers.
 */
public class GTaskAuth {

    /**        
     * Return callback to continue account creation process.
     *
     * @return CreateAccount
     */
    public static GoogleAuth.CreateAccount getAccountContinue() {
        GoogleAuth.CreateAccount cac = new GoogleAuth.CreateAccount() {
            @Override
            public void createAccountContinue(Context ctx, String accountName, Runnable onCreate) {
                // Each call builds a new task, since an AsyncTask instance can be executed only
                // once.
                new TaskAuthAsyncTask(ctx, accountName, onCreate).execute();
            }
        };
        return cac;
    }

    /**
     * Authorize gtasks scopes and continue account creation.
     */
    static class TaskAuthAsyncTask extends GoogleAuth.AuthAsyncTask {

        /** client */
        final Tasks mClient;
        
        /** 
         * constructor 
         */
        public TaskAuthAsyncTask(Context ctx, String accountName, Runnable onCreate) {
            super(ctx, accountName, onCreate);
            
            // The credential asks for the single tasks scope and is bound to the chosen account;
            // the root URL comes from GTaskSyncEngine.
            HashSet<String> scopes = new HashSet<String>();
            scopes.add("https://www.googleapis.com/auth/tasks");
            GoogleAccountCredential credentials = GoogleAccountCredential.
                    usingOAuth2(ctx, scopes);
            credentials.setSelectedAccountName(accountName);
            mClient = new Tasks.Builder(
                        AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credentials)
                    .setApplicationName("PocketInformantAndroid/4.0")
                    .setRootUrl(GTaskSyncEngine.getRootUrl(ctx))
                    .build();
        }

        @Override
        protected final Boolean doInBackground(Void... arg0) {
            boolean result = false;
            // The list call only tests authorization and result turns true only when it completes;
            // a consent request is started with request code 303 and leaves result false.
            try {
                mClient.tasklists().list().execute();
                result = true;
            }
            catch (UserRecoverableAuthIOException ure) {
                ((Activity)mCtx).startActivityForResult(ure.getIntent(), 303);
            }
            catch (Exception ex) {
                Log.e("PIA3", "GTasks auth error", ex);
                // The error dialog is posted to the UI thread through the Handler from
                // onPreExecute.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showOkDialog(mCtx, R.string.title_google_auth_error, 
                                R.string.message_google_auth_error);
                    }
                });
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            hideProgress();
            if (result) {
                ContentResolver resolver = mCtx.getContentResolver();
                ContentValues values = new ContentValues();
                // The row takes the task label as its name, the same color as the account and the
                // account name as owner; account_type 3 matches the SyncAccount type below, and a
                // random UUID gives each created row its own _sync_id.
                values.put("calendar_displayName", 
                        mCtx.getString(R.string.label_gtask));
                values.put("calendar_color", Integer.valueOf(-10053172));
                values.put("owner_account", mAccountName);
                values.put("_sync_id", UUID.randomUUID().toString());
                values.put("item_type", Integer.valueOf(0));
                values.put("account_type", Integer.valueOf(3));

                final Uri uri = resolver.insert(PIContract.PICalendars.CONTENT_URI, values);
                // A null Uri throws AssertionFailedError before any account is saved; the id comes
                // from the last path segment, so ".../12" gives 12, and a non-numeric segment
                // throws NumberFormatException.
                Assert.assertNotNull(uri);
                final long calendarId = Long.parseLong(uri.getLastPathSegment());

                // The account is tied to the new row's id; type 3 matches the task type in
                // createAccountStart, so the fallback list leaves it out next time.
                final SyncAccount account = new SyncAccount(3, calendarId, 0);
                account.mUsername = mAccountName;
                account.mColor = -10053172;
                SyncPrefs.getInstance(mCtx).addAccount(account);
                // onCreate runs only after both the calendar row and the account have been stored.
                mOnCreate.run();
            }
        }
    }

}
