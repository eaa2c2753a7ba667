// Stand-in: a plain stand-in for Google Play services' auth classes (the library can't be had
// here), as google-api-client-android's GoogleAccountCredential calls them.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
