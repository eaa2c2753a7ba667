/*
 * Exchanges an OAuth authorization code for an access and refresh token pair, then either writes
 * them into an existing sync account or builds a new one. Both public entry points go through
 * getAccessTokens, which posts the code on a background task; its onPostExecute, on the UI thread,
 * picks the path from whether an account id was given. A new account takes a second background
 * call that fetches the account email, then a yes/no dialog about syncing completed tasks, then
 * the insertion of two calendar rows and a SyncAccount. A failed token exchange shows an error
 * dialog and touches no account.
 */
package net.ixsaza.pi3.sync.ui.toodledo;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsNet;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * OAuth utility functions.
 */
public class ToodledoAuth {

    /**
     * Create an account for the given authCode.
     */
    public static void createAccount(final Context ctx, final String authCode,
                                     final Runnable onCreate) {
        // A null accountId makes getAccessTokens take the create path, where onCreate runs only
        // after the new account has been saved.
        getAccessTokens(ctx, authCode, null, onCreate);
    }

    /**
     * Update accessToken/refreshToken for the given account.
     */
    public static void updateAccount(final Context ctx, final String accountId,
                                     final String authCode) {
        // A non-null accountId selects the update path; no callback is passed, so a toast is the
        // only sign of success.
        getAccessTokens(ctx, authCode, accountId, null);
    }

    /**
     * The token request runs off the UI thread; accountId is captured and read later in
     * onPostExecute to choose between creating and updating.
     */
    private static void getAccessTokens(final Context ctx, final String authCode,
                                        final String accountId, final Runnable onCreate) {
        final String CLIENT_PASS = "YOUR_CLIENT_SECRET";

        new AsyncTask<String, Void, Pair<String, String>>() {
            @Override
            protected Pair<String, String> doInBackground(String... params) {
                // The token endpoint sits under the base URL from ToodledoNetUtils, the same base
                // the authorization page is loaded from.
                String URL = ToodledoNetUtils.getBaseUrl(ctx) + "account/token.php";
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // Form body for the code grant: the grant type plus the code the authorization
                // redirect returned.
                nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
                nvps.add(new BasicNameValuePair("code", authCode));

                Pair<String, String> tokens = null;
                try {
                    // HTTP Basic credentials are the client id and secret joined by a colon and
                    // Base64 encoded; NO_WRAP keeps a trailing newline out of the header value.
                    String creds = Base64.encodeToString(("YOUR_CLIENT_ID:" + CLIENT_PASS).getBytes(),
                            Base64.NO_WRAP);
                    BasicHeader header = new BasicHeader("Authorization", "Basic " + creds);
                    PIJSONObject json = UtilsNet.getJSON(URL, new UrlEncodedFormEntity(nvps),
                            "POST", header);
                    // A null response leaves tokens null, and an exception from getString is
                    // caught below, which also leaves it null.
                    if (json != null) {
                        String accessToken = json.getString("access_token");
                        String refreshToken = json.getString("refresh_token");
                        tokens = new Pair<String, String>(accessToken, refreshToken);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // A null result is how failure reaches onPostExecute.
                return tokens;
            }

            @Override
            protected void onPostExecute(Pair<String, String> result) {
                // A null pair or an empty token of either kind stops here with the connection
                // error dialog.
                if (result == null || TextUtils.isEmpty(result.first) || TextUtils.isEmpty(result.second)) {
                    Utils.showOkDialog(ctx, R.string.title_connection_error,
                            R.string.message_toodledo_connection_problem);
                    return;
                }
                final String accessToken = result.first;
                final String refreshToken = result.second;
                // create account
                if (accountId == null) {
                    // A new account needs the account email first, so it takes a second network
                    // round trip before any dialog appears.
                    getAccountInfoSync(ctx, accessToken, refreshToken, onCreate);
                } else {
                    updateAccount(ctx, accountId, accessToken, refreshToken);
                }
            }
        }.execute(authCode);
    }

    /**
     * Sends the access token as a query parameter to the account endpoint, reads the email field,
     * and passes it on to the completed-tasks prompt.
     */
    private static void getAccountInfoSync(final Context ctx, final String accessToken,
                                           final String refreshToken, final Runnable onCreate) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String URL = ToodledoNetUtils.getBaseUrl(ctx) + "account/get.php?";
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("access_token", accessToken));
                // The token is URL-encoded and appended after the "?" already on the URL.
                URL += URLEncodedUtils.format(nvps, "UTF-8");
                String email = null;
                PIJSONObject json = UtilsNet.getJSON(URL, null, "GET", null);
                // If the response is null or has no readable email, email stays null and account
                // creation still goes ahead with that null value.
                if (json != null) {
                    try {
                        email = json.getString("email");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return email;
            }

            @Override
            protected void onPostExecute(String result) {
                final String email = result;
                // onPostExecute runs on the UI thread, so the dialog in createAccount can be shown
                // from here.
                createAccount(ctx, email, accessToken, refreshToken, onCreate);
            }
        }.execute();
    }

    /**
     * Either button finishes account creation, passing the answer as the completed flag;
     * dismissing the dialog without a button creates no account.
     */
    private static void createAccount(final Context ctx, final String email, final String accessToken,
                                      final String refreshToken, final Runnable onCreate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.title_sync_completed_tasks);
        builder.setMessage(R.string.message_sync_completed_tasks);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                createAccount(ctx, email, accessToken, refreshToken, onCreate, true);
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                createAccount(ctx, email, accessToken, refreshToken, onCreate, false);
            }
        });
        builder.show();
    }

    /**
     * Overwrites both tokens in the stored account's extras and saves them; accountId must parse
     * as a long, or Long.valueOf throws NumberFormatException.
     */
    private static void updateAccount(Context ctx, String accountId, String accessToken,
                                      String refreshToken) {
        SyncPrefs prefs = SyncPrefs.getInstance(ctx);
        SyncAccount a = prefs.getAccount(Long.valueOf(accountId));
        try {
            // A JSONException is only logged; the extras are saved in any case.
            a.mExtraParams.put("accessToken", accessToken);
            a.mExtraParams.put("refreshToken", refreshToken);
        } catch (JSONException e) {
            Log.e("PIA3", "", e);
        }
        prefs.updateAccountExtras(a);
        Toast.makeText(ctx, R.string.toast_account_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts two calendar rows that differ only in sync id and item type (0 for the agenda
     * calendar, 1 for the task calendar), reads each new row id from the last path segment of the
     * returned URI, and links both in a new SyncAccount.
     */
    private static void createAccount(Context ctx, String email, String accessToken,
                                      String refreshToken, Runnable onCreate, boolean completedTasks) {
        // create agenda calendar
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("calendar_displayName", ctx.getString(R.string.label_toodledo));
        // The same number is set as the account's mColor below.
        cv.put("calendar_color", Integer.valueOf(-12285782));
        cv.put("owner_account", email);
        cv.put("_sync_id", UUID.randomUUID().toString());
        cv.put("item_type", Integer.valueOf(0));
        cv.put("account_type", Integer.valueOf(2));
        Uri aUri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
        // Assert throws if the insert returned no URI, which stops creation before the second
        // calendar and the account exist.
        Assert.assertNotNull(aUri);
        long agendaCalId = Long.parseLong(aUri.getLastPathSegment());

        // create task calendar
        cv.put("_sync_id", UUID.randomUUID().toString());
        cv.put("item_type", Integer.valueOf(1));
        Uri tUri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
        Assert.assertNotNull(tUri);
        long taskgroupId = Long.parseLong(tUri.getLastPathSegment());

        // The account points at both calendar rows just inserted.
        SyncAccount a = new SyncAccount(7, agendaCalId, taskgroupId);
        a.mUsername = email;
        a.mPassword = "1";
        a.mColor = -12285782;
        try {
            a.mExtraParams.put("accessToken", accessToken);
            a.mExtraParams.put("refreshToken", refreshToken);
            // Records the yes/no choice from the completed-tasks dialog as a boolean.
            a.mExtraParams.put("completed", completedTasks);
        } catch (JSONException e) {
            Log.e("PIA3", "", e);
        }
        SyncPrefs.getInstance(ctx).addAccount(a);
        // The callback runs only once the account has been added to SyncPrefs.
        onCreate.run();
    }
}
