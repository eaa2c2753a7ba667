/*
 * Exchange task sync sign-in screen built on the base auth activity. It adds a login id, a domain,
 * an autodiscovery checkbox and a server URL field to the base credential fields. doAuthenticate
 * builds an EWS client with those credentials and sets its endpoint from either the typed URL or
 * autodiscovery. It proves the connection by binding the Tasks folder, returning the endpoint or
 * null. createAccount inserts a calendar row and builds a SyncAccount holding the credentials,
 * endpoint, domain and e-mail. The save, restore and authentication methods read the fields
 * updateControls creates, so they rely on it having run first.
 */
package net.ixsaza.pi3.sync.ui.extask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URI;
import java.util.UUID;

import junit.framework.Assert;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.json.JSONException;

public class ExTaskAuthActivity extends BaseAuthActivity {
	/**
	 * Optional login id; when empty, the typed username is used in its place.
	 */
	EditText mUserId;
	EditText mDomain;
	CheckBox mAuto;
	EditText mServerUrl;

	@Override
	protected void configureLogo(ImageView img) {
		img.setImageResource(R.drawable.logo_exchange);
	}

	@Override
	protected void configureTitle(TextView title) {
		title.setText(R.string.title_sync_extask);
	}

	@Override
	protected void configureInfo(TextView info) {
		info.setText(R.string.label_sync_extask_info);
	}

	/**
	 * The empty body means no base setup for the username field runs.
	 */
	@Override
	protected void configureUsername() {

	}

	@Override
	protected void configurePassword() {

	}

	@Override
	protected void updateControls() {
		super.updateControls();
		mUserId = new EditText(this);
		mUserId.setHint(R.string.label_username_optional);
		mDomain = new EditText(this);
		mDomain.setHint(R.string.label_domain);
		// Index 1 places the login id directly after the container's first child. The other fields
		// are appended at the end.
		mCredentialsContainer.addView(mUserId, 1);
		mCredentialsContainer.addView(mDomain);
		mAuto = new CheckBox(this);
		mAuto.setText(R.string.label_use_autodiscovery);
		mCredentialsContainer.addView(mAuto);
		mServerUrl = new EditText(this);
		mServerUrl.setHint(R.string.label_exchange_server);
		mServerUrl.setInputType(InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_VARIATION_URI);
		mCredentialsContainer.addView(mServerUrl);
		// Theme colour slots are passed as numbers, the same foreground and background to all
		// three text fields.
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			ThemePrefs tp = ThemePrefs.getInstance(this);
			int fg = tp.getColor(4);
			int bg = tp.getColor(1);
			mUserId.setTextColor(fg);
			mUserId.setBackgroundColor(bg);
			mDomain.setTextColor(fg);
			mDomain.setBackgroundColor(bg);
			mServerUrl.setTextColor(fg);
			mServerUrl.setBackgroundColor(bg);
		}

		mAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// INVISIBLE rather than GONE keeps the URL field's space in the layout.
				mServerUrl.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
			}});
		// This is called after the listener is attached, so switching from the checkbox's
		// unchecked default fires it and hides the URL field at start.
		mAuto.setChecked(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Restore reads these same keys. A missing string key restores null and a missing flag
		// restores false.
		outState.putString("userId", mUserId.getText().toString());
		outState.putString("domain", mDomain.getText().toString());
		outState.putBoolean("auto", mAuto.isChecked());
		outState.putString("uri", mServerUrl.getText().toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mUserId.setText(savedInstanceState.getString("userId"));
		mDomain.setText(savedInstanceState.getString("domain"));
		mAuto.setChecked(savedInstanceState.getBoolean("auto"));
		mServerUrl.setText(savedInstanceState.getString("uri"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isSignupEnabled(StringBuffer username, StringBuffer password) {
		return false;
	}

	@Override
	protected int getAlertMessageAuthError() {
		return R.string.label_username_password;
	}

	@Override
	protected int getAlertTitle() {
		return R.string.title_sync_extask;
	}

	@Override
	protected int getAlertMessageEmptyFields() {
		return R.string.label_empty_username_password;
	}

	@Override
	public String doAuthenticate(final String userName, String password) {
		String localUrl = null;
		ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010);
		String domain = mDomain.getText().toString();
		String uId = mUserId.getText().toString();
		// The login falls back to userName, but autodiscovery below always uses userName, whatever
		// the login id is.
		if (TextUtils.isEmpty(uId))
			uId = userName;
		if (TextUtils.isEmpty(domain)) {
			service.setCredentials(new WebCredentials(uId, password));
		} else {
			service.setCredentials(new WebCredentials(uId, password, domain));
		}
		// A URL is read only with autodiscovery off. An empty URL with autodiscovery off still
		// falls through to autodiscovery.
		if (!mAuto.isChecked()) {
			localUrl = mServerUrl.getText().toString();
		}
		if (!TextUtils.isEmpty(localUrl)) {
			if (!localUrl.endsWith(".asmx")) {
				localUrl += "/EWS/Exchange.asmx";
			}
			if (!localUrl.startsWith("https://")) {
				if (!localUrl.startsWith("http://")) {
					localUrl = "https://" + localUrl;
				}
			}
			URI uri = URI.create(localUrl);
			service.setUrl(uri);
		} else {
			try {
				service.autodiscoverUrl(userName, new IAutodiscoverRedirectionUrl() {
					@Override
					public boolean autodiscoverRedirectionUrlValidationCallback(
							String redirectionUrl) throws AutodiscoverLocalException {
						Log.i("PIA3", "Exchange URL discovered: " + redirectionUrl);
						return redirectionUrl != null
								&& redirectionUrl.regionMatches(true, 0, "https://", 0, 8);
					}});
			} catch (Exception e) {
				// A failure is only logged, and the bind below decides the result.
				Log.e("PIA3", "Autodiscover exception", e);
			}
		}
		try {
			// Binding the Tasks folder tests the endpoint and credentials together, and any
			// exception yields null.
			Folder.bind(service, WellKnownFolderName.Tasks);
		} catch (Exception e) {
			Log.e("PIA3", "Connection exception", e);
			return null;
		}
		// Returns the endpoint actually set, whether typed or discovered.
		return service.getUrl().toString(); 
	}

	@Override
	protected SyncAccount createAccount(String serverUri) {
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("calendar_displayName", getString(R.string.label_extask));
		values.put("calendar_color", -35038);
		values.put("owner_account", mUsername.getText().toString());
		values.put("_sync_id", UUID.randomUUID().toString()); 
		values.put("item_type", 0);
		values.put("account_type", 4);
		Uri uri = resolver.insert(PIContract.PICalendars.CONTENT_URI, values);

		Assert.assertNotNull(uri);
		long calendarId = Long.parseLong(uri.getLastPathSegment());

		SyncAccount account = new SyncAccount(4, calendarId, 0L);
		String uId = mUserId.getText().toString();
		String email = mUsername.getText().toString();
		// Uses the same fallback as doAuthenticate, so the stored login is the id that was used to
		// sign in.
		account.mUsername = TextUtils.isEmpty(uId) ? email : uId;
		account.mPassword = mPassword.getText().toString();
		String domain = mDomain.getText().toString();
		account.mColor = -35038;
		try {
			// A failed JSON write is logged and the account is still returned. The endpoint,
			// domain and e-mail kept here are what later connections need.
			account.mExtraParams.put("uri", serverUri);
			account.mExtraParams.put("domain", domain);
			account.mExtraParams.put("email", email);
		} catch (JSONException e) {
			Log.e("PIA3", "", e);
		}
		return account;
	}
}
