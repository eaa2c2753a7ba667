/*
 * Drives the sync chain end to end under Robolectric against a local PIO stub server. Setup points
 * the server URL preference at the stub and registers one task account that has one pending local
 * task. Each test then schedules an alarm through Sync, hands the alarm's intent to SyncReceiver
 * and runs each SyncService it starts. Both tests end by looking for the task titled "Edited" on
 * the stub, so the task inserted in setup is what gets uploaded.
 */
package net.ixsaza.pi3.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.pio.PIOServer;

/**
 * The automatic sync alarm and the "sync soon" after an edit: alarm, receiver, service and the
 * engine against the replacement server.
 */
@RunWith(PIRunner.class)
public class SyncTest {
	PIOServer mServer;
	Context mCtx;
	SyncAccount mAccount;

	@Before
	public void setUp() throws Exception {
		// Clears the static mSingleton of both preference classes, so getInstance builds them
		// again for this test's application and no account or flag from an earlier test survives.
		for (Class<?> c : new Class<?>[] { SyncPrefs.class, Prefs.class }) {
			Field f = c.getDeclaredField("mSingleton");
			f.setAccessible(true);
			f.set(null, null);
		}
		mCtx = RuntimeEnvironment.getApplication();
		mServer = PIOServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(PIONetUtils.PREF_SERVER_URL, mServer.getUrl()).commit();
		// Login valid for 30 days: 30*24*3600 = 2,592,000 still fits an int, and the trailing
		// 1000L makes the last multiplication long, since 2,592,000,000 ms would overflow an int.
		mServer.addUser("ann@example.com", "secret", System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);
		ContentValues cv = new ContentValues();
		cv.put("account_type", 1);
		cv.put("_sync_id", "InternalTaskCalendarUID");
		cv.put("item_type", 0);
		// The new row's id is the last path segment of the returned URI; it is passed to the
		// account and is the calendar of the task inserted below.
		long task = Long.parseLong(mCtx.getContentResolver().insert(PIContract.PICalendars.CONTENT_URI, cv).getLastPathSegment());
		mAccount = new SyncAccount(1, task, 0);
		mAccount.mUsername = "ann@example.com";
		mAccount.mPassword = "secret";
		SyncPrefs.getInstance(mCtx).addAccount(mAccount);
		Prefs.getInstance(mCtx).setBoolean("syncAutoEnabled", true);
		cv = new ContentValues();
		cv.put("title", "Edited");
		cv.put("calendar_id", task);
		mCtx.getContentResolver().insert(PIContract.PITasks.CONTENT_URI, cv);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Returns 0 when no account row matches; fireAlarm treats 0 as not yet synced.
	 */
	long lastServerChange() {
		Cursor c = mCtx.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "lastServerChange" }, "_id=" + mAccount.mId, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Fires the next alarm at the receiver and runs the sync services it starts until the account has synced. */
	void fireAlarm(String action) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE));
		// The earliest scheduled alarm; the action check below tells the immediate alarm from the
		// automatic one.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(action, intent.getAction());
		new SyncReceiver().onReceive(mCtx, intent);
		Intent command;
		// Robolectric only records startService calls, so each recorded intent is run here: a new
		// service is created and given the command with start id 1, until none is left.
		while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildService(SyncService.class, command).create().get().onStartCommand(command, 0, 1);
		// Polls at most 500 times for 10 ms, about 5 s; if lastServerChange stays 0 the loop
		// simply ends and the caller's server assertion fails.
		for (int i = 0; i < 500 && lastServerChange() == 0; i++)
			Thread.sleep(10);
	}

	@Test
	public void syncSoonAfterAnEditRunsTheEngine() throws Exception {
		Prefs.getInstance(mCtx).setBoolean("syncImmediately", true);

		// With syncImmediately on, the alarm this schedules must carry ACTION_IMMEDIATE_SYNC, and
		// the account row is flagged syncPending = 1.
		Sync.triggerSync(mCtx, Sync.TASK_ACCOUNTS);

		Cursor c = mCtx.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "syncPending" }, "_id=" + mAccount.mId, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
		fireAlarm(Sync.ACTION_IMMEDIATE_SYNC);
		assertNotNull(mServer.findRecord("ann@example.com", "tasks", "title", "Edited"));
	}

	@Test
	public void autoSyncAlarmRunsTheEngine() throws Exception {
		Prefs.getInstance(mCtx).setInt("syncFullEveryMinutes", 60);

		// Schedules the automatic alarm from the 60-minute interval set just above.
		Sync.rescheduleAuto(mCtx);
		fireAlarm(Sync.ACTION_AUTO_SYNC);

		assertNotNull(mServer.findRecord("ann@example.com", "tasks", "title", "Edited"));
		assertTrue(Prefs.getInstance(mCtx).getLong("syncAutoLastTime") > 0);
	}
}
