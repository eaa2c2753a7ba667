// Stand-in: a plain stand-in for Google Play services' auth classes (the library can't be had
// here), as google-api-client-android's GoogleAccountCredential calls them.
// Tokens come from the platform's AccountManager for the "com.google" account, with the scope
// string ("oauth2:...") as the token type; without one the request fails.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		try {
			String token = AccountManager.get(context).blockingGetAuthToken(
					new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, true);
			if (token == null)
				throw new GoogleAuthException("No token for " + scope);
			return token;
		} catch (OperationCanceledException e) {
			throw new GoogleAuthException("Canceled: " + e.getMessage());
		} catch (AuthenticatorException e) {
			throw new GoogleAuthException("Authenticator: " + e.getMessage());
		}
	}

	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
