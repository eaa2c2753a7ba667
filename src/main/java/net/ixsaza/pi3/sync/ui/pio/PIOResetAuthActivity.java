/*
 * Asks the user to enter their online-service credentials again and hands them back to the calling
 * screen instead of creating an account. doAuthenticate checks them against the service the same
 * way as first sign-in. createAccountAndClose then returns the typed username and password as the
 * activity result.
 */
package net.ixsaza.pi3.sync.ui.pio;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;

public class PIOResetAuthActivity extends BaseAuthActivity {
	ArrayList<ModelPIOCalendar> mCalendars;
	
	@Override
	protected void configureLogo(ImageView aLogoImage)
	{
		aLogoImage.setImageResource(R.drawable.logo_pio);
	}

	@Override
	protected void configureTitle(TextView aTitleText)
	{
		aTitleText.setText(R.string.title_sync_pi_online);
	}

	@Override
	protected void configureInfo(TextView aInfoText)
	{
		aInfoText.setText(R.string.label_sync_pi_online_reset_info);
	}

	@Override
	protected void configureUsername()
	{
	}

	@Override
	protected void configurePassword()
	{
	}

	@Override
	protected boolean isSignupEnabled(StringBuffer outUsername, StringBuffer outPassword)
	{
		return false;
	}

	@Override
	public String doAuthenticate(String aUsername, String aPassword)
	{
		PIONetUtils.ErrorContext error = new PIONetUtils.ErrorContext();

		ModelUser user = PIONetUtils.authenticate(aUsername, aPassword, error);
		// A null user means the credentials were rejected or the request failed; returning null
		// stops here, before any session is opened.
		if(user == null)
			return null;
		
		String piUser = user.getUID();

		ModelSession session = PIONetUtils.startSession(this, piUser, error);
		// The calendars are fetched only while a session is open, and the session is ended right
		// after. A failed session still lets the user id be returned.
		if(session != null)
		{
			mCalendars = PIONetUtils.getCalendars(this, session, 0L, error);
			PIONetUtils.endSession(session.getSessionId(), error);
		}

		return piUser;
	}

	@Override
	protected SyncAccount createAccount(String aAuthToken) { return null; }

	@Override
	protected void createAccountAndClose(String aAuthToken)
	{
		// The caller receives the form's username and password under the "userName" and "password"
		// keys with RESULT_OK. finish() then closes the screen, so the result is delivered.
		Intent intent = new Intent();
		intent.putExtra("userName", mUsername.getText().toString());
		intent.putExtra("password", mPassword.getText().toString());

		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected int getAlertTitle() {	return R.string.title_sync_pi_online; }	
	@Override
	protected int getAlertMessageAuthError() {	return R.string.label_username_password; }
	@Override
	protected int getAlertMessageEmptyFields() { return R.string.label_empty_username_password; }
}
