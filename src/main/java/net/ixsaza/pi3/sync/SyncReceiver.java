/*
 * Reacts to boot, Wi-Fi and sync-alarm broadcasts. Boot arms the automatic alarm, and a Wi-Fi
 * network change that reports a connection is handled as an automatic tick. An automatic tick
 * starts a full sync once the configured number of minutes has passed since the last one, and an
 * immediate tick syncs the pending accounts. Both kinds of tick end by arming the next automatic
 * alarm, which keeps the chain of alarms going.
 */
package net.ixsaza.pi3.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class SyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context ctx, Intent intent) {

		String action = intent.getAction();
		if(action == null) return;

		// Rewrites the action, so regaining Wi-Fi runs the same interval check as the alarm.
		if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if(ni.isConnected()) action = Sync.ACTION_AUTO_SYNC;
		}

		if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// schedule the first automatic sync after boot
			Sync.rescheduleAuto(ctx);
		} else if(action.equals(Sync.ACTION_AUTO_SYNC)) {

			Prefs p = Prefs.getInstance(ctx);

			if(p.getBoolean("syncAutoEnabled") && Utils.isOnline(ctx)) {
				long now = System.currentTimeMillis();

				// do we sync?
				boolean doFullSync = now - p.getLong("syncAutoLastTime") >= p.getInt("syncFullEveryMinutes") * 60L * 1000;
				if(doFullSync) {
					Sync.doFullSync(ctx);
					// The time is stored only when a full sync started, so skipped ticks keep
					// measuring from the last real sync.
					p.setLong("syncAutoLastTime", now);
				}
			}

			// Runs even when auto sync is off or offline, so the alarm keeps firing every ten
			// minutes.
			Sync.rescheduleAuto(ctx);
		} else if(action.equals(Sync.ACTION_IMMEDIATE_SYNC)) {

			Prefs p = Prefs.getInstance(ctx);
			if(p.getBoolean("syncAutoEnabled") && p.getBoolean("syncImmediately") && Utils.isOnline(ctx)) {
				Sync.doImmediateSync(ctx);
			}

			// Cancels and replaces any pending automatic alarm with a fresh ten-minute one.
			Sync.rescheduleAuto(ctx);
		}
	}
}
