package net.ixsaza.pi3.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

public class Sync {

	public static final String ACTION_AUTO_SYNC = "net.ixsaza.informant.sync.ACTION_AUTO_SYNC";
	public static final String ACTION_IMMEDIATE_SYNC = "net.ixsaza.informant.sync.ACTION_IMMEDIATE_SYNC";
	
	public static final String TASK_ACCOUNTS = "account_type!=0";
	public static final String EVENT_ACCOUNTS = "account_type=1 OR account_type=5";
	public static final String NOTE_ACCOUNTS = "account_type!=0";
	public static final String ALL_ACCOUNTS = "account_type!=0";
	public static final String PIO_ACCOUNTS = "account_type=1";

	public static final String GOOGLE_SYNC_APP_NAME = "PocketInformantAndroid/4.0";

	/**
	 * Starts (or re-schedules) automatic sync alarm.
	 */
	public static void rescheduleAuto(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(ACTION_AUTO_SYNC);
		PI.setComponentName(intent);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

		am.cancel(pi);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60 * 1000, pi);
	}

	/**
	 * Starts (or re-schedules) an immediate sync alarm.
	 */
	public static void rescheduleImmediate(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(ACTION_IMMEDIATE_SYNC);
		PI.setComponentName(intent);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

		am.cancel(pi);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 1000, pi);
	}

	/**
	 * Starts sync of the specified account.
	 */
	public static void doSync(Context ctx, long accountId) {
		Log.e("doSync", "called");
		try {
			Intent intent = new Intent(ctx, SyncService.class);
			intent.putExtra("serviceCommand", 2);
			intent.putExtra("accountId", accountId);
			intent.setData(Uri.parse("account://" + accountId));
			ctx.startService(intent);
		} catch (Exception ex) {
			Log.e("PIA3", "doSync()", ex);
		}
	}

	/**
	 * Starts PIO server reset sync, using specified credentials.
	 */
	public static void resetPIOnline(Context ctx, String user, String password) {
		try {
			Intent intent = new Intent(ctx, SyncService.class);
			intent.putExtra("serviceCommand", 10);
			intent.putExtra("userName", user);
			intent.putExtra("password", password);
			ctx.startService(intent);
		} catch (Exception ex) {
			Log.e("PIA3", "resetPIOnline()", ex);
		}
	}

	/**
	 * Reports the current sync status, if available, to interested activities.
	 */
	public static void reportSyncStatus(Context ctx) {
		try {
			Intent intent = new Intent(ctx, SyncService.class);
			intent.putExtra("serviceCommand", 9);
			ctx.startService(intent);
		} catch (Exception ex) {
			Log.e("PIA3", "reportSyncStatus()", ex);
		}
	}

	/**
	 * Starts a sync of every enabled account.
	 * 
	 * @return false if there are no accounts, true otherwise
	 */
	public static boolean doFullSync(Context ctx) {
		if(!Utils.isOnline(ctx)) {
			return true;
		}
		SyncPrefs sp = SyncPrefs.getInstance(ctx);
		sp.invalidate();
		ArrayList<SyncAccount> accounts;
		accounts = sp.getAccounts();
		if(accounts.size() == 0) {
			return false;
		}
		for(SyncAccount account : accounts) {
			if(account.mEnabled) {
				doSync(ctx, account.mId);
			}
		}
		return true;
	}

	/**
	 * Sync only those services that have flagged that a sync is pending
	 */
	public static void doImmediateSync(Context ctx) {
		if(!Utils.isOnline(ctx)) {
			return;
		}
		SyncPrefs sp = SyncPrefs.getInstance(ctx);
		sp.invalidate();
		ArrayList<SyncAccount> accounts = sp.getAccounts();
		for(SyncAccount account : accounts) {
			if(account.mEnabled && account.mSyncPending) {
				doSync(ctx, account.mId);
			}
		}
	}
	
	/**
	 * Sync all accounts of type 1 (PIO), regardless of their enabled or pending state
	 */
	public static void doImmediateSyncUpdatePurchase(Context ctx) {
		Log.e("doImmediateSyncUpdatePurchase", "Called");
		if(!Utils.isOnline(ctx)) {
			return;
		}
		SyncPrefs sp = SyncPrefs.getInstance(ctx);
		sp.invalidate();
		ArrayList<SyncAccount> accounts = sp.getAccounts();
		for(SyncAccount account : accounts) {
			Log.e("account.mType", "=> " + account.mType);
			if(account.mType == 1) {
				doSync(ctx, account.mId);
			}
		}
	}

	/**
	 * Flag a specific set of accounts with a pending sync and update it in the ContentProvider. They will be synced
	 * when the immediate sync alarm fires.
	 * 
	 * @param selection
	 *            selection of the accounts to flag
	 */
	public static void triggerSync(Context ctx, String selection) {
		ContentValues values = new ContentValues();
		values.put("syncPending", 1);
		ctx.getContentResolver().update(PIContract.PISyncAccounts.CONTENT_URI, values, selection, null);
		rescheduleImmediate(ctx);
	}
}
