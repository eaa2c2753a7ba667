/*
 * Creates one sync account, delivers push intents to GcmBroadcastReceiver and runs the
 * GcmIntentService it starts by hand. It then reads the account's syncPending column. A push with
 * the origin extra leaves the flag at 0. One with message_type sets it to 1 and leaves an alarm
 * scheduled.
 */
package net.ixsaza.pi3.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * A push message goes from the receiver to GcmIntentService, which flags the own sync service's
 * accounts for the immediate sync; the support chat's pushes do not.
 */
@RunWith(PIRunner.class)
public class GcmIntentServiceTest {
	Context mCtx;
	Uri mAccount;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		// An account of type 1 is the kind the test expects to be flagged; mAccount keeps the
		// row's Uri so syncPending() can read it back directly.
		values.put("account_type", 1);
		values.put("username", "me@example.com");
		mAccount = mCtx.getContentResolver().insert(PIContract.PISyncAccounts.CONTENT_URI, values);
		// Clearing the started services makes getNextStartedService in push() return the service
		// started by that receiver call.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	int syncPending() {
		// Queries the account's own Uri, so the cursor holds just that row.
		Cursor c = mCtx.getContentResolver().query(mAccount, new String[] { "syncPending" }, null, null, null);
		c.moveToFirst();
		int pending = c.getInt(0);
		c.close();
		return pending;
	}

	/** Delivers the push to the receiver and runs the service it starts. */
	void push(String key, String value) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra(key, value);
		new GcmBroadcastReceiver().onReceive(mCtx, message);

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals(value, started.getStringExtra(key));
		// The receiver only starts the service; building it and calling onHandleIntent runs its
		// work on the test thread.
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
	}

	@Test
	public void pushFlagsTheOwnServiceAccountsForSync() {
		push("origin", "helpshift");
		// The first push must leave the flag unchanged, so the next assertion shows the effect of
		// the message_type push alone.
		assertEquals(0, syncPending());

		push("message_type", "gcm");
		assertEquals(1, syncPending());
		AlarmManager alarms = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
