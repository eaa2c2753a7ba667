/*
 * Supplies the CreateAccount continuation for calendar accounts, which runs CalendarAuthAsyncTask
 * for the chosen name. The task builds a Calendar client for the calendar scope, checks
 * authorization in the background by listing calendars, and on success stores a type 5 SyncAccount
 * and runs onCreate. It then posts work that hides the account's calendars in the local provider
 * by adding their ids to the stored hidden list and shows a dialog saying so.
 */
package net.ixsaza.pi3.sync.ui.google.calendar;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Google Calendar authentication helper methods.
 */
public class GCalAuth {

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
                new CalendarAuthAsyncTask(ctx, accountName, onCreate).execute();
            }
        };
        return cac;
    }

    /**
     * Authorize gcal scopes.
     */
    static class CalendarAuthAsyncTask extends GoogleAuth.AuthAsyncTask {

        /** google client */
        final Calendar mClient;
        
        /** constructor */
        public CalendarAuthAsyncTask(Context ctx, String accountName, Runnable onCreate) {
            super(ctx, accountName, onCreate);
            
            // The credential asks for the single calendar scope and is bound to the chosen
            // account; the client is built here on the calling thread, with its root URL from
            // GCalSyncEngine.
            HashSet<String> scopes = new HashSet<String>();
            scopes.add("https://www.googleapis.com/auth/calendar");
            GoogleAccountCredential credentials = GoogleAccountCredential.
                    usingOAuth2(ctx, scopes);
            credentials.setSelectedAccountName(accountName);
            mClient = new Calendar.Builder(
                        AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credentials)
                    .setApplicationName("PocketInformantAndroid/4.0")
                    .setRootUrl(GCalSyncEngine.getRootUrl(ctx))
                    .build();
        }

        @Override
        protected final Boolean doInBackground(Void... arg0) {
            boolean result = false;
            // The list call only tests authorization: its response is discarded and result turns
            // true only when it completes. If consent is needed, the library throws
            // UserRecoverableAuthIOException and its intent is started with request code 302;
            // result stays false, so this run saves no account.
            try {
                mClient.calendarList().list().execute();
                result = true;
            }
            catch (UserRecoverableAuthIOException ure) {
                ((Activity)mCtx).startActivityForResult(ure.getIntent(), 302);
            }
            catch (Exception ex) {
                Log.e("PIA3", "GCal auth error", ex);
                // Dialogs must be shown on the UI thread, so the error dialog goes through the
                // Handler created in onPreExecute.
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
                // Type 5 matches the calendar type used by createAccountStart, so the fallback
                // list leaves this account out next time; the color is the same value GTaskAuth
                // uses.
                SyncAccount account = new SyncAccount(5, 0, 0);
                account.mUsername = mAccountName;
                account.mColor = -10053172;
                SyncPrefs.getInstance(mCtx).addAccount(account);
                // onCreate runs first; the hiding below is posted and runs later on the UI thread.
                mOnCreate.run();

                // hide the calendars of the new account
                mHandler.post(new Runnable() { 
                    @Override
                    public void run() {
                        Prefs prefs = Prefs.getInstance(mCtx);
                        // appUseACalVisibility is set to false even when the query below returns
                        // null.
                        prefs.setBoolean("appUseACalVisibility", false);
                        Cursor c = mCtx.getContentResolver().query(PIOwnCalendarContract.Calendars.CONTENT_URI, 
                                new String[] { "_id" },
                                "ownerAccount=?",
                                new String[] { mAccountName }, null);
                        // With a null cursor the hidden list is unchanged and no dialog is shown.
                        if (c != null) {
                            String s = prefs.getString("appHiddenCalendars");
                            ArrayList<String> items = new ArrayList<String>();
                            if (!TextUtils.isEmpty(s)) {
                                String[] split = s.split(",");
                                for (String item : split) {
                                    items.add(item);
                                }
                            }
                            // Existing ids stay and new ids are appended without duplicates.
                            // Example: a stored "4,7" with cursor ids 7 and 9 becomes "4,7,9"; an
                            // empty stored value gives just "7,9".
                            while (c.moveToNext()) {
                                String id = c.getString(0);
                                if (!items.contains(id)) {
                                    items.add(id);
                                }
                            }
                            prefs.setString("appHiddenCalendars", TextUtils.join(",", items));
                            c.close();
                            
                            Utils.showOkDialog(mCtx, R.string.title_calendars_hidden, 
                                    R.string.message_calendars_hidden);
                        }
                    }
                });
            }
        }
    }

}
