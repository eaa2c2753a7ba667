// Stand-in: a plain stand-in for Google Play services' auth classes (the library can't be had
// here), as google-api-client-android's GoogleAccountCredential calls them.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Play services are missing or out of date; the status code says which.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
