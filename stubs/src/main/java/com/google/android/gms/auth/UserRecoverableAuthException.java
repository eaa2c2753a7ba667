// Stand-in: a plain stand-in for Google Play services' auth classes (the library can't be had
// here), as google-api-client-android's GoogleAccountCredential calls them.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token could not be had without the user: the intent asks the user (consent, sign-in).
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
