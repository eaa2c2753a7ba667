/*
 * Provides a one-page login wizard step that sync account setups build on: it creates the logo,
 * title, info, username, password and optional sign-up views in code, and subclasses fill them in
 * through the configure hooks. Pressing next checks that both fields are filled, shows a
 * cancelable progress dialog and runs doAuthenticate on a background AsyncTask. A non-empty string
 * result is treated as a token: the subclass builds a SyncAccount from it, the account is stored
 * in SyncPrefs, a sync is started for it and the activity finishes with RESULT_OK. mAuthTask and
 * mCurrentDialog are shared between the button handlers, the dialog cancel listener and the task
 * callbacks, and both are cleared when the task ends.
 */
package net.ixsaza.pi3.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.WizardActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.model.SyncAccount;

public abstract class BaseAuthActivity extends WizardActivity {

    /**
     * Non-null only while a login task runs; the progress dialog's cancel listener uses it, and
     * both task end callbacks set it back to null.
     */
    protected UserLoginTask mAuthTask = null;
    /**
     * The dialog that hideProgress dismisses; it is set only after a successful show, and
     * hideProgress clears it.
     */
    protected ProgressDialog mCurrentDialog = null;
    protected ProgressDialog mProgressDialog = null;

    protected LinearLayout mCredentialsContainer;
    protected EditText mUsername;
    protected EditText mPassword;

    /**
     * The next button starts the login instead of moving to another page.
     */
    @Override
    protected void onNext()
    {
        tryToLogin();
    }

    @Override
    protected boolean isFirst()
    {
        return true;
    }

    @Override
    protected boolean isLast()
    {
        return true;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Creates mUsername and mPassword, so the state save and restore methods below depend on
        // this having run first.
        updateControls();
    }


    protected void onSaveInstanceState(Bundle state)
    {
        // Keeps both typed values, password included, in the saved state so that a recreated
        // activity shows them again.
        state.putString("userName", mUsername.getText().toString());
        state.putString("password", mPassword.getText().toString());

        super.onSaveInstanceState(state);
    }

    protected void onRestoreInstanceState(Bundle state)
    {
        mUsername.setText(state.getString("userName"));
        mPassword.setText(state.getString("password"));

        super.onRestoreInstanceState(state);
    }

    protected abstract void configureUsername();
    protected abstract void configurePassword();

    protected abstract void configureTitle(TextView title);
    protected abstract void configureLogo(ImageView logo);
    protected abstract void configureInfo(TextView title);


    /**
     * Out-parameter style: the subclass appends the caption and URL to the given buffers and
     * returns whether the sign-up views should appear.
     */
    protected abstract boolean isSignupEnabled(StringBuffer signupCaption, StringBuffer signupUrl);
    protected abstract int getAlertMessageEmptyFields();

    protected abstract int getAlertTitle();


    protected abstract int getAlertMessageAuthError();

    /**
     * Receives the non-empty string that doAuthenticate returned.
     */
    protected abstract SyncAccount createAccount(String token);

    protected void updateControls()
    {
        // One spacing unit, 10 passed through Utils.scale, from which every padding in the form is
        // derived.
        int space = Utils.scale(this, 10);
        LinearLayout infoContainer;
        LinearLayout horizontal;

        final ImageView logo = new ImageView(this);
        configureLogo(logo);

        horizontal = new LinearLayout(this);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.addView(logo);


        ThemePrefs.getInstance(this);

        infoContainer = new LinearLayout(this);
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoContainer.setPadding(space,space,space,space);


        final TextView title = new TextView(this);
        // Scales the default title size by 1.3, so a 20px default becomes 26px.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize()*1.3f);
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setPadding(0, 0, 0, space);
        configureTitle(title);
        infoContainer.addView(title);

        final TextView info = new TextView(this);
        info.setBackgroundColor(Color.TRANSPARENT);
        info.setPadding(0,0,0,space);
        configureInfo(info);
        infoContainer.addView(info);

        horizontal.addView(infoContainer);
        mContainer.addView(horizontal);

        mCredentialsContainer = new LinearLayout(this);
        mCredentialsContainer.setOrientation(LinearLayout.VERTICAL);
        mCredentialsContainer.setPadding(2 * space, 0, 2 * space, 0);


        mUsername = new EditText(this);
        // When the appDarkBgFix preference is set, the field text and background colors are taken
        // from the theme instead of the defaults.
        if (Prefs.getInstance(this).getBoolean("appDarkBgFix"))
        {
            mUsername.setTextColor(ThemePrefs.getInstance(this).getColor(4));
            mUsername.setBackgroundColor(ThemePrefs.getInstance(this).getColor(1));
        }
        // The email variation is used for the username field.
        mUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mUsername.setHint(R.string.label_username);
        // Runs after the defaults are set, so a subclass can override the hint, input type or
        // colors.
        configureUsername();
        mCredentialsContainer.addView(mUsername);

        mPassword = new EditText(this);

        if (Prefs.getInstance(this).getBoolean("appDarkBgFix"))
        {
            mPassword.setTextColor(ThemePrefs.getInstance(this).getColor(4));
            mPassword.setBackgroundColor(ThemePrefs.getInstance(this).getColor(1));
        }


        // The password input type together with the transformation method masks the typed
        // characters.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setHint(R.string.label_password);
        configurePassword();
        mCredentialsContainer.addView(mPassword);

        StringBuffer signupCaption = new StringBuffer();
        // Final so the click listener can read it later; isSignupEnabled fills it before any click
        // can happen.
        final StringBuffer signupUrl = new StringBuffer();
        LinearLayout signupContainer = new LinearLayout(this);
        signupContainer.setOrientation(LinearLayout.VERTICAL);
        signupContainer.setGravity(Gravity.LEFT);

        // Without sign-up, signupContainer is never attached and the form holds only the two
        // fields.
        if (isSignupEnabled(signupCaption, signupUrl))
        {

            final TextView signupInfo = new TextView(this);
            signupInfo.setBackgroundColor(Color.TRANSPARENT);
            signupInfo.setText(signupCaption);
            signupInfo.setPadding(space, 0, space, 0);
            signupContainer.addView(signupInfo);

            Button signupButton = new Button(this);
            signupButton.setText(R.string.button_signup);
            signupButton.setLayoutParams(Utils.wrapLayout());
            signupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the subclass's sign-up URL in whatever activity handles ACTION_VIEW
                    // for it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl.toString())));
                }
            });
            signupContainer.addView(signupButton);

            mCredentialsContainer.addView(signupContainer);
        }

        mContainer.addView(mCredentialsContainer);

    }


    public void tryToLogin()
    {
        // A field holding only spaces counts as filled; only empty text triggers the alert and
        // blocks the task.
        if (TextUtils.isEmpty(mUsername.getText()) || TextUtils.isEmpty(mPassword.getText()))
        {
            AlertDialog.Builder d = new AlertDialog.Builder(this);

            d.setInverseBackgroundForced(true);
            d.setTitle(getAlertTitle());
            d.setMessage(getAlertMessageEmptyFields());
            d.setPositiveButton(R.string.button_ok, null);
            d.show();
        }
        else
        {
            // The dialog is shown before the task starts, so a quick result still finds something
            // for hideProgress to dismiss.
            showProgress();
            mAuthTask = new UserLoginTask();
            mAuthTask.execute();
        }
    }

    protected void showProgress()
    {
        // Any exception while building or showing the dialog is ignored, so tryToLogin still
        // starts the task without a progress dialog.
        try
        {
            mProgressDialog = new ProgressDialog(BaseAuthActivity.this);
            mProgressDialog.setMessage(getText(R.string.label_progress_auth));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    Log.i("PIA3", "user cancelling authentication");

                    if (mAuthTask != null)
                    {
                        // Passing true allows the running thread to be interrupted; the task then
                        // reports through onCancelled instead of onPostExecute.
                        mAuthTask.cancel(true);
                    }
                }
            });
            mProgressDialog.show();
            mCurrentDialog = mProgressDialog;
        }
        catch (Exception e)
        {
        }
    }

    protected void hideProgress()
    {
        try
        {
            // Nulling after dismiss makes a second call do nothing; exceptions from dismiss are
            // ignored.
            if (mCurrentDialog != null)
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        } catch (Exception e)
        {

        }

    }

    protected void createAccountAndClose(String token)
    {
        // The order matters: the account is built from the token, stored, then synced by its mId,
        // and only after that is the result set and the activity closed.
        SyncAccount a = createAccount(token);
        SyncPrefs.getInstance(this).addAccount(a);

        Sync.doSync(this,a.mId);

        setResult(Activity.RESULT_OK);
        finish();
    }

    public void onAuthenticationResult(String result)
    {
        // A null result, from a thrown exception or the subclass, and an empty string both count
        // as failure.
        boolean success = ((result != null) && (result.length() > 0));

        Log.i("PIA3", "onAuthenticationResult(" + success + ")");

        // Our task is complete, so clear it out
        mAuthTask = null;

        hideProgress();
        if (success)
        {
            createAccountAndClose(result);
        } else
        {
            Log.e("PIA3", "onAuthenticationResult: failed to authenticate");
            AlertDialog.Builder d = new AlertDialog.Builder(this);

            d.setInverseBackgroundForced(true);
            d.setTitle(getAlertTitle());
            d.setMessage(getAlertMessageAuthError());
            d.setPositiveButton(R.string.button_ok, null);
            d.show();
        }
    }

    /**
     * Called on the background thread; it should return a token on success, and any exception it
     * throws is caught by the task and treated as failure.
     */
    public abstract String doAuthenticate(String username, String password);



    /**
     * The cancel path only clears state and hides the dialog; no alert is shown and the activity
     * stays open for another try.
     */
    public void onAuthenticationCancel()
    {
        Log.i("PIA3", "onAuthenticationCancel()");

        // Our task is complete, so clear it out
        mAuthTask = null;

        // Hide the progress dialog
        hideProgress();
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            String result;

            try
            {
                // Reads the current field text from the background thread when the task starts its
                // work.
                result= doAuthenticate(mUsername.getText().toString(), mPassword.getText().toString());
            }
            catch (Exception e)
            {
                Log.e("PIA3", "UserLoginTask.doInBackground: failed to authenticate");
                Log.i("PIA3", e.toString());
                result= null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Runs on the main thread, where the dialogs, the account creation and finish are
            // handled.
            onAuthenticationResult(result);
        }

        @Override
        protected void onCancelled()
        {
            // Reached instead of onPostExecute after the progress dialog's cancel listener has
            // cancelled the task.
            onAuthenticationCancel();
        }
    }
}
