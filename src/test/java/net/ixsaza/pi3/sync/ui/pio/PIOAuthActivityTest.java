/*
 * Tests the online account's sign-in screen against a local PIOServer holding one user, with a
 * timestamp 30 days ahead. signIn finds the screen's EditTexts by walking the view tree, fills the
 * first two, calls tryToLogin and pumps the main looper while a progress dialog shows. With the
 * right password an account with task and notes calendars must be added and the sync service
 * started for it. With a wrong password the username/password alert must show, no account may be
 * added and the screen must stay open.
 */
package net.ixsaza.pi3.sync.ui.pio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.pio.PIOServer;

/**
 * Adding the online account on its sign-in screen, against the replacement server.
 */
@RunWith(PIRunner.class)
public class PIOAuthActivityTest {
	PIOServer mServer;
	Context mCtx;

	@Before
	public void setUp() throws Exception {
		// Both the SyncPrefs and Prefs singletons are cleared so each test builds them anew.
		for (Class<?> c : new Class<?>[] { SyncPrefs.class, Prefs.class }) {
			Field f = c.getDeclaredField("mSingleton");
			f.setAccessible(true);
			f.set(null, null);
		}
		mCtx = RuntimeEnvironment.getApplication();
		mServer = PIOServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(PIONetUtils.PREF_SERVER_URL, mServer.getUrl()).commit();
		// 30 * 24 * 3600 is 2,592,000 as an int, and multiplying by 1000L widens it to
		// 2,592,000,000 ms, which would not fit in an int.
		mServer.addUser("ann@example.com", "secret", System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Collects EditTexts depth-first in child order, so the list order follows the layout order;
	 * signIn relies on the username field coming first and the password field second.
	 */
	static void edits(View v, ArrayList<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				edits(((ViewGroup) v).getChildAt(i), out);
	}

	/** Types the credentials, signs in and waits until the screen is done with it. */
	PIOAuthActivity signIn(String user, String password) throws Exception {
		// setup() runs the activity through create, start and resume, so its views exist before
		// they are searched.
		PIOAuthActivity activity = Robolectric.buildActivity(PIOAuthActivity.class).setup().get();
		ArrayList<EditText> fields = new ArrayList<EditText>();
		edits(activity.getWindow().getDecorView(), fields);
		fields.get(0).setText(user);
		fields.get(1).setText(password);
		activity.tryToLogin();
		// The loop stops once the screen finishes, once the latest dialog is no longer a
		// ProgressDialog (for example when an alert has replaced it), or after about five seconds;
		// if no progress dialog is showing right after tryToLogin, the loop does not run at all.
		for (int i = 0; i < 500 && !activity.isFinishing() && (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	/** The next start of the sync service; null if none. */
	static Intent nextSyncCommand() {
		Intent intent;
		// Each call removes started-service intents from the queue, skipping those not aimed at
		// SyncService, so a second call does not see the same intent again.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent() != null && SyncService.class.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	@Test
	public void addsTheAccountWithItsCalendars() throws Exception {
		PIOAuthActivity activity = signIn("ann@example.com", "secret");

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The newly added account is taken to be the last one in the list.
		SyncAccount account = SyncPrefs.getInstance(mCtx).getAccounts().get(SyncPrefs.getInstance(mCtx).getAccounts().size() - 1);
		assertEquals(1, account.mType);
		assertEquals("ann@example.com", account.mUsername);
		assertEquals("secret", account.mPassword);
		// Sorting by item_type makes the task calendar the first row and the notes calendar the
		// second, which is the order the checks below expect.
		Cursor c = mCtx.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "_sync_id", "item_type", "account_type" },
				"_id=" + account.mTaskCalendarId + " OR _id=" + account.mNoteCalendarId, null, "item_type");
		assertTrue(c.moveToNext());
		assertEquals("InternalTaskCalendarUID", c.getString(0));
		assertEquals(1, c.getInt(2));
		assertTrue(c.moveToNext());
		assertEquals("InternalNotesCalendarUID", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
		Intent sync = nextSyncCommand();
		// Checks the command value and the id of the account the sync service was started for.
		assertEquals(2, sync.getIntExtra("serviceCommand", 0));
		assertEquals(account.mId, sync.getLongExtra("accountId", 0));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		int before = SyncPrefs.getInstance(mCtx).getAccounts().size();
		PIOAuthActivity activity = signIn("ann@example.com", "wrong");

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(mCtx.getString(R.string.label_username_password), shadowOf(alert).getMessage().toString());
		assertEquals(before, SyncPrefs.getInstance(mCtx).getAccounts().size());
		// Null means no SyncService start was queued, so a refused sign-in does not start a sync.
		assertNull(nextSyncCommand());
		assertTrue(!activity.isFinishing());
	}
}
