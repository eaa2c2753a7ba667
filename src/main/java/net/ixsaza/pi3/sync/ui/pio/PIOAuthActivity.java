/*
 * Signs a user in to the online service, reads their calendars, and sets up a local sync account
 * with a task calendar and a notes calendar. doAuthenticate checks the credentials and, when a
 * session opens, stores the fetched calendars in mCalendars. createAccount reads that list to
 * choose the account color, inserts the two calendar rows through the content resolver, and
 * returns an account that links both row ids with the entered credentials.
 */
package net.ixsaza.pi3.sync.ui.pio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

public class PIOAuthActivity extends BaseAuthActivity {
	/**
	 * Filled by doAuthenticate; stays null when authentication fails or no session opens, and
	 * createAccount then uses the fixed fallback color.
	 */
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
		aInfoText.setText(R.string.label_sync_pi_online_info);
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
		// One error context is passed to the authenticate, session, fetch and end calls, so each
		// can record its failure in it.
		PIONetUtils.ErrorContext error = new PIONetUtils.ErrorContext();

		ModelUser user = PIONetUtils.authenticate(aUsername, aPassword, error);
		// A null user means sign-in failed; returning null reports the failure before any session
		// is opened.
		if(user == null)
			return null;
		
		String piUser = user.getUID();

		ModelSession session = PIONetUtils.startSession(this, piUser, error);
		// The calendar fetch is best effort: without a session the user id is still returned, so
		// sign-in succeeds and mCalendars keeps its old value. The session is ended right after
		// the one fetch.
		if(session != null)
		{
			mCalendars = PIONetUtils.getCalendars(this, session, 0L, error);
			PIONetUtils.endSession(session.getSessionId(), error);
		}

		return piUser;
	}

	@Override
	protected SyncAccount createAccount(String aAuthToken)
	{
		int color;
		
		if(mCalendars != null)
		{
			ModelPIOCalendar calendar = null;
	        
			// Takes the first calendar that is not an event calendar; its device color becomes the
			// account color.
			for(ModelPIOCalendar current : mCalendars)
			{
				if(!current.isEventCalendar())
				{
					calendar = current;
					break;
				}
	        }

			// When the list is empty or holds only event calendars, calendar stays null and the
			// fixed fallback color is used.
			color = ((calendar != null) ? calendar.getDeviceColor() : -13408615);
		}
        else
        	color = -13408615;

		//Create and insert the calendars
		ContentResolver cr = getContentResolver();
		// One ContentValues serves both inserts. The display name, color, owner and account type
		// set here carry over, and only _sync_id and item_type are replaced before the second
		// insert.
		ContentValues cv = new ContentValues();

		cv.put("calendar_displayName", getString(R.string.label_pi_online));
		cv.put("calendar_color", color);
		cv.put("owner_account", mUsername.getText().toString());

		// Information specific to a Task calendar
		cv.put("_sync_id", "InternalTaskCalendarUID");	
		cv.put("item_type", 0);

		cv.put("account_type", 1);	
		
		Uri uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		// The insert must return a row URI; its last path segment is the new calendar's row id,
		// parsed as a long below.
		Assert.assertNotNull(uri);
	
		long taskCalendar = Long.parseLong(uri.getLastPathSegment());
		
		// Information specific to a Notes calendar
		cv.put("_sync_id", "InternalNotesCalendarUID");
		cv.put("item_type", 1);

		uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		Assert.assertNotNull(uri);
	
		long noteCalendar = Long.parseLong(uri.getLastPathSegment());
		
		SyncAccount account = new SyncAccount(1, taskCalendar, noteCalendar);
		account.mUsername = mUsername.getText().toString();
		account.mPassword = mPassword.getText().toString();
		account.mColor = color;
		
		return account;
	}

	@Override
	protected int getAlertTitle() {	return R.string.title_sync_pi_online; }	
	@Override
	protected int getAlertMessageAuthError() {	return R.string.label_username_password; }
	@Override
	protected int getAlertMessageEmptyFields() { return R.string.label_empty_username_password; }
}
