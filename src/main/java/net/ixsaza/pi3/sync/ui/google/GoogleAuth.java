/*
 * Starts adding a Google account to the sync settings: it shows the system account picker or, if
 * launching it fails, an in-app list of Google accounts not yet added for the requested type, and
 * the in-app list passes the chosen name to a CreateAccount continuation. The picker path only
 * launches an activity, so its choice is delivered to the calling Activity's result callback under
 * request code 300 or 301 rather than to the continuation. AuthAsyncTask is the base for the
 * authorization tasks: onPreExecute creates a main-thread Handler and shows a progress dialog, and
 * subclasses call hideProgress from onPostExecute.
 */
package net.ixsaza.pi3.sync.ui.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;

/**
 * Google authentication helper methods shared by different integrations
 */
public class GoogleAuth {

    /**
     * Callback that continues the account creation once an account
     * has been chosen.
     */
    public interface CreateAccount {

        /**
         * This method is called after the account is chosen.
         *
         * @param ctx context
         * @param accountName account name
         * @param onCreate callback
         */
        public void createAccountContinue(Context ctx, String accountName, Runnable onCreate);
    }

    /**
     * Entry point for launching the Google account creation process.
     *
     * @param ctx context
     * @param createAccountContinue callback function
     * @param onCreate callback
     * @param accountType google account type to create
     */
    public static void createAccountStart(Context ctx, CreateAccount createAccountContinue, 
            Runnable onCreate, int accountType) {
        // A user-recoverable status, such as services missing, disabled or needing an update, ends
        // here with a dialog; success and every other status go on to the account picker.
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
            Utils.showOkDialog(ctx, R.string.title_google_accounts_not_supported, 
                    R.string.message_google_accounts_not_supported);
        }
        else {
            int mesId = R.string.message_select_google_cal_account;
            // Only type 3 gets the task prompt; every other type, including 5, gets the calendar
            // prompt.
            if (accountType == 3) {
                mesId = R.string.message_select_google_task_account;
            }
            // The picker lists only accounts of type "com.google", always prompts even when one
            // account exists, and uses the chosen prompt as its description; unlike the fallback
            // list it does not leave out accounts already added.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[] { "com.google" }, true, ctx
                            .getString(mesId), null, null, null);
            try {
                // The context must be an Activity; otherwise the cast throws ClassCastException,
                // which the catch below turns into the in-app list. Type 3 uses request code 301
                // and type 5 uses 300; any other type launches nothing and shows nothing.
                if (accountType == 3) {
                    ((Activity)ctx).startActivityForResult(intent, 301);
                }
                else if (accountType == 5) {
                    ((Activity)ctx).startActivityForResult(intent, 300);
                }
            } catch (Exception e) {
                // fall back to the own account list dialog
                createAccountStartOld(ctx, createAccountContinue, onCreate, accountType);
            }
        }
    }

    /**
     * Launch dialog to choose from a list of Google accounts; old method.
     *
     * @param ctx context
     * @param createAccountContinue callback function
     * @param onCreate callback
     * @param accountType google account type to create
     */
    public static void createAccountStartOld(final Context ctx, 
            final CreateAccount createAccountContinue, final Runnable onCreate, final int accountType) {
        final AccountManager am = AccountManager.get(ctx);
        Account[] accounts = am.getAccountsByType("com.google");
        // With no Google accounts on the device, only the dialog is shown.
        if (accounts == null || accounts.length == 0) {
            Utils.showOkDialog(ctx, R.string.title_no_google_accounts, R.string.message_no_google_accounts);
        }
        else {
            // remove accounts we've already added
            final ArrayList<Account> availableAccounts = new ArrayList<>();
            // A device account is left out only when a stored SyncAccount has both the same type
            // and the same username. Example: the device has a@x and b@x and a type 3 account a@x
            // is stored; the type 3 list then shows only b@x, while the type 5 list shows both.
            ArrayList<SyncAccount> alreadyAddedAccounts = SyncPrefs.getInstance(ctx).getAccounts();
            for (Account a : accounts) {
                boolean alreadyAdded = false;
                for (SyncAccount acc : alreadyAddedAccounts) {
                    if (acc.mType == accountType && acc.mUsername.equals(a.name)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    availableAccounts.add(a);
                }
            }

            // When every account is already added for this type, a dialog is shown and no list is
            // built.
            if (availableAccounts.size() == 0) {
                Utils.showOkDialog(ctx, R.string.title_no_more_google_accounts, 
                        R.string.message_no_more_google_accounts);
                return;
            }

            // The sort ignores case, so "bob" and "Alice" are listed as Alice, bob.
            Collections.sort(availableAccounts, new Comparator<Account>() {
                @Override
                public int compare(Account lhs, Account rhs) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                }
            });

            Drawable[] icons = new Drawable[availableAccounts.size()];
            CharSequence[] names = new CharSequence[availableAccounts.size()];
            int[] ids = new int[availableAccounts.size()];
            Drawable gtaskIcon = Utils.getColoredIcon(ctx, R.drawable.icon_gtask);
            // The three arrays follow the sorted order, every row gets the same icon and ids[i] is
            // i, so the position handed to onItemSelected indexes straight into availableAccounts.
            for (int i = 0; i < availableAccounts.size(); i++) {
                icons[i] = gtaskIcon;
                names[i] = availableAccounts.get(i).name;
                ids[i] = i;
            }

            int mesId = R.string.message_select_google_cal_account;
            if (accountType == 3) {
                mesId = R.string.message_select_google_task_account;
            }

            ListDialog.selectItem(ctx, R.string.title_select_google_account, mesId, names, icons, ids,
                    new ListDialog.OnItemSelected() {
                @Override
                public void onItemSelected(int position) {
                    // Only the account name and onCreate are handed on; with the GCalAuth and
                    // GTaskAuth continuations this starts their authorization task.
                    Account accountToAdd = availableAccounts.get(position);
                    createAccountContinue.createAccountContinue(ctx, accountToAdd.name, onCreate);
                }
            });
        }
    }

    /**
     * Shared functionality for calendar/task authorization tasks.
     */
    public static abstract class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /** context */
        public final Context mCtx;

        /** google account */
        public final String mAccountName;
        
        /** callback */
        public final Runnable mOnCreate;

        /** handler */
        public Handler mHandler;
        
        /** currently shown dialog */
        protected ProgressDialog mCurrentDialog = null;

        /** progress dialog */
        protected ProgressDialog mProgressDialog = null;


        /**
         * Constructor for GTask/GCal authorization.
         *
         * @param ctx context
         * @param accountName google account
         * @param onCreate callback
         */
        public AuthAsyncTask(Context ctx, String accountName, Runnable onCreate) {
            // The context is kept for dialogs and the content resolver; the subclasses also cast
            // it to Activity when authorization needs user consent.
            mCtx = ctx;
            mAccountName = accountName;
            mOnCreate = onCreate;
        }

        @Override
        protected void onPreExecute() { 
            // The Handler is created here, on the UI thread, before doInBackground runs, so
            // doInBackground can post dialogs to the UI thread through it; moving this later would
            // leave mHandler null in the background step.
            mHandler = new Handler();
            super.onPreExecute();
            showProgress();
        }
        
        /** show progress */
        protected void showProgress() {
            // Any exception while creating or showing the dialog is swallowed and the task
            // continues without a progress dialog.
            try {
                ProgressDialog dialog = new ProgressDialog(mCtx);
                dialog.setMessage(mCtx.getText(R.string.label_progress_auth));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Log.i("PIA3", "user cancelling authentication");
                        cancel(true);
                    }
                });

                mProgressDialog = dialog;
                dialog.show();
                // mCurrentDialog is set only after show returns, so a failed show leaves it null
                // and hideProgress then does nothing.
                mCurrentDialog = mProgressDialog;
            }
            catch (Exception e) { /* ignored */ }
        }


        /** hide progress */
        protected void hideProgress() {
            try {
                // The null check and the reset make a second call a no-op, and errors from dismiss
                // are ignored.
                if (mCurrentDialog != null) {
                    mCurrentDialog.dismiss();
                    mCurrentDialog = null;
                }
            }
            catch (Exception e) { /* ignored */ }
        }

    }
}
