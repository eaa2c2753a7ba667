/*
 * Exercises Toodledo account creation and re-authorisation against a local ToodledoServer that
 * knows one client and one user. signIn opens ToodledoOAuthActivity, posts the user's credentials
 * straight to the authorize page it loaded, and hands the 302 redirect's Location to the WebView
 * client; the activity must then finish with an OK result. The test creates an account from the
 * returned code and answers the completed-tasks dialog. It then signs in again with the account id
 * as cookie and updates the account, expecting a different access token that still works.
 */
package net.ixsaza.pi3.sync.ui.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3contract.model.SyncAccount;

import stubs.toodledo.ToodledoServer;

/**
 * Adding and re-authorising a Toodledo account: the sign-in page, the code exchange and the
 * account, against the replacement server.
 */
@RunWith(PIRunner.class)
public class ToodledoAuthTest {
	static final String USER = "ann@example.com";

	ToodledoServer mServer;
	Context mCtx;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mServer = ToodledoServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(ToodledoNetUtils.PREF_BASE_URL, mServer.getUrl()).commit();
		mServer.registerClient("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "http://pim.example/authorize");
		mServer.addUser(USER, "secret", false);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Runs the sign-in screen: the user signs in on its page, and the screen's answer. */
	Intent signIn(String cookie) throws Exception {
		Intent start = new Intent(mCtx, ToodledoOAuthActivity.class);
		// Only a re-authorisation passes a cookie; the answer intent carries it back under the
		// same key for updateAccount.
		if (cookie != null)
			start.putExtra(ToodledoOAuthActivity.KEY_COOKIE, cookie);
		ActivityController<ToodledoOAuthActivity> c = Robolectric.buildActivity(ToodledoOAuthActivity.class, start).setup();
		WebView web = c.get().mWebView;
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(mServer.getUrl() + "account/authorize.php?"));
		// Spaces in the loaded page address are escaped by hand, because URL.openConnection does
		// not encode them.
		HttpURLConnection conn = (HttpURLConnection) new URL(page.replace(" ", "%20")).openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read.
		conn.setInstanceFollowRedirects(false);
		// setDoOutput makes the request a POST carrying the form body written below.
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("email=" + USER + "&password=secret").getBytes("UTF-8"));
		out.close();
		assertEquals(302, conn.getResponseCode());
		// Returning true means the screen's WebViewClient took over the redirect, which finishes
		// the activity with the code.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, conn.getHeaderField("Location")));
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		return shadowOf(c.get()).getResultIntent();
	}

	/**
	 * Waits at most 500 rounds of about 10 ms, then fails if the flag is still unset.
	 */
	void idleUntil(boolean[] done) throws Exception {
		for (int i = 0; i < 500 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done[0]);
	}

	/**
	 * Calls account/get.php with the stored access token and treats the token as working only if
	 * the server answers with USER's email.
	 */
	boolean tokenWorks(SyncAccount a) throws Exception {
		String info = mServer.call(a.mExtraParams.getString("accessToken"), "account/get.php");
		return USER.equals(new JSONObject(info).optString("email"));
	}

	@Test
	public void addingAndReauthorisingAnAccount() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] done = new boolean[1];
		// The first sign-in passes no cookie, and only its code is used to create the account.
		ToodledoAuth.createAccount(activity, signIn(null).getStringExtra(ToodledoOAuthActivity.KEY_CODE), () -> done[0] = true);
		AlertDialog dialog = null;
		// If no dialog shows within about five seconds, dialog stays null and the title check
		// below fails.
		for (int i = 0; i < 500 && dialog == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		assertEquals(mCtx.getString(R.string.title_sync_completed_tasks), String.valueOf(shadowOf(dialog).getTitle()));
		// Pressing the positive button is what the assertion on the "completed" extra param below
		// relies on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(done);

		SyncAccount a = SyncPrefs.getInstance(mCtx).getAccounts().get(0);
		assertEquals(7, a.mType);
		assertEquals(USER, a.mUsername);
		assertTrue(a.mExtraParams.getBoolean("completed"));
		assertTrue(tokenWorks(a));
		String oldToken = a.mExtraParams.getString("accessToken");

		// a second sign-in for the same account renews its tokens
		Intent answer = signIn(String.valueOf(a.mId));
		// updateAccount gives no callback, so the loop below waits for the account-updated toast
		// instead.
		ToodledoAuth.updateAccount(mCtx, answer.getStringExtra(ToodledoOAuthActivity.KEY_COOKIE),
				answer.getStringExtra(ToodledoOAuthActivity.KEY_CODE));
		final String toast = mCtx.getString(R.string.toast_account_updated);
		final boolean[] updated = new boolean[1];
		for (int i = 0; i < 500 && !updated[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			updated[0] = toast.equals(ShadowToast.getTextOfLatestToast());
			Thread.sleep(10);
		}
		assertTrue(updated[0]);
		SyncAccount renewed = SyncPrefs.getInstance(mCtx).getAccount(a.mId);
		// The renewed token must differ from the old one and still be accepted by the server.
		assertNotEquals(oldToken, renewed.mExtraParams.getString("accessToken"));
		assertTrue(tokenWorks(renewed));
	}
}
