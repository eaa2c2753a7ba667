/*
 * Drives the Google Tasks account creation against a local GoogleApiServer. Setup points
 * GTaskSyncEngine's root URL preference at that server, registers a Google account in the shadowed
 * AccountManager and stores a token the server issued for that user. The test starts the account
 * picker, then continues as if the user had picked that account. It waits for the creation
 * callback and checks the new sync account and its task calendar row in the provider.
 */
package net.ixsaza.pi3.sync.ui.google.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.google.GoogleApiServer;

/**
 * Adding a Google Tasks account: the account picker, then the token's check against the
 * replacement server and the account with its task calendar.
 */
@RunWith(PIRunner.class)
public class GTaskAuthTest {
	static final String USER = "ann@example.com";

	GoogleApiServer mServer;
	Context mCtx;

	@Before
	public void setUp() throws Exception {
		// Clears the SyncPrefs singleton so the account read with getAccounts().get(0) is the one
		// this test creates.
		Field f = SyncPrefs.class.getDeclaredField("mSingleton");
		f.setAccessible(true);
		f.set(null, null);
		mCtx = RuntimeEnvironment.getApplication();
		mServer = GoogleApiServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(GTaskSyncEngine.PREF_ROOT_URL, mServer.getUrl()).commit();
		Account account = new Account(USER, "com.google");
		shadowOf(AccountManager.get(mCtx)).addAccount(account);
		// The stored token is whatever mServer.addUser returns for USER, kept under this tasks
		// token type, so the server recognises the token when the flow checks it.
		AccountManager.get(mCtx).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/tasks", mServer.addUser(USER));
	}

	@After
	public void tearDown() {
		// Each test starts its own server in setUp, so each must be stopped here.
		mServer.stop();
	}

	@Test
	public void addingAnAccountChecksItsTokenAndMakesItsCalendar() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] created = new boolean[1];
		// The callback sets a one-element array because a lambda cannot assign a captured local
		// variable.
		Runnable onCreate = () -> created[0] = true;
		// The last argument, 3, is the value later checked as both the account's mType and the
		// calendar's account_type.
		GoogleAuth.createAccountStart(activity, GTaskAuth.getAccountContinue(), onCreate, 3);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(301, picker.requestCode);
		// the user picks the account; the settings page goes on with its name
		GTaskAuth.getAccountContinue().createAccountContinue(activity, USER, onCreate);
		// Polls up to 500 times with 10 ms sleeps, about five seconds, draining the main looper
		// each round so work finished on other threads can post back the creation callback.
		for (int i = 0; i < 500 && !created[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(created[0]);
		SyncAccount a = SyncPrefs.getInstance(mCtx).getAccounts().get(0);
		assertEquals(3, a.mType);
		assertEquals(USER, a.mUsername);
		// Looks up the calendar by the account's mTaskCalendarId and checks that it belongs to the
		// same account type and owner.
		Cursor c = mCtx.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "account_type", "owner_account" },
				"_id=" + a.mTaskCalendarId, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(0));
		assertEquals(USER, c.getString(1));
		c.close();
	}
}
