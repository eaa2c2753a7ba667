// Stand-in: a plain stand-in for the Evernote Android SDK (1.x), which can't be had here.
// Sign-in is a plain stand-in: there is no OAuth service to sign in at, so authenticate starts
// nothing and the session holds no token; only a test's own call, completeSignInForTest, gives it
// one (a token the replacement server stubs.evernote.NoteStoreServer handed out). The clients it
// makes are evernote-api's real Thrift clients (NoteStore.Client, UserStore.Client over
// THttpClient) for the service at the base URL of the setting "evernoteServiceUrl" (default
// shared preferences), else the service's own host: the user store at {base}/edam/user, the note
// store at {base}/shard/s1/notestore.
package com.evernote.client.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class EvernoteSession {
	public static final int REQUEST_CODE_OAUTH = 14390;
	public static final String PREF_SERVICE_URL = "evernoteServiceUrl";

	public enum EvernoteService {
		SANDBOX("sandbox.evernote.com"),
		PRODUCTION("www.evernote.com");

		final String mHost;

		EvernoteService(String host) {
			mHost = host;
		}
	}

	private static EvernoteSession sInstance;

	private Context mContext;
	private final EvernoteService mService;
	private String mAuthToken;

	private EvernoteSession(Context ctx, EvernoteService service) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mService = service;
	}

	public static synchronized EvernoteSession getInstance(Context ctx, String consumerKey, String consumerSecret,
			EvernoteService service, boolean supportAppLinkedNotebooks) {
		if (sInstance == null)
			sInstance = new EvernoteSession(ctx, service);
		// A new application (as each test has) reads its own settings
		sInstance.mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		return sInstance;
	}

	/**
	 * Would open the service's sign-in screen (answering REQUEST_CODE_OAUTH); there is none here.
	 */
	public void authenticate(Context ctx) {
		Log.i("PIA3", "Evernote sign-in is not available here (stand-in)");
	}

	/**
	 * For tests only: what a completed sign-in would leave, the session's token.
	 */
	public void completeSignInForTest(String authToken) {
		mAuthToken = authToken;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(getServiceUrl(), mAuthToken);
	}

	String getServiceUrl() {
		String url = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_SERVICE_URL, null);
		if (TextUtils.isEmpty(url))
			url = "https://" + mService.mHost;
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}
}
