package net.ixsaza.pi3.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.ixsaza.pi3.sync.Sync;

/**
 * Handles the push messages GcmBroadcastReceiver hands over, then releases the receiver's wake
 * lock. A message of the app's own sync service (anything not from the support chat, whose
 * messages the receiver has passed to its SDK) means data changed on the server: the own-service
 * accounts are flagged for the immediate sync. Registration answers and send errors are only
 * logged.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		try {
			Bundle extras = intent.getExtras();
			String messageType = extras != null ? extras.getString("message_type") : null;
			String origin = extras != null ? extras.getString("origin") : null;

			if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
				Log.i("PIA3", "Push registration: " + (extras != null && extras.containsKey("error")
						? "error " + extras.getString("error") : "done"));
			} else if ("send_error".equals(messageType)) {
				Log.i("PIA3", "Push send error: " + extras);
			} else if (!"helpshift".equals(origin)) {
				// "gcm" messages, or "deleted_messages" when the server dropped some: either way
				// the server has changes to fetch
				Sync.triggerSync(this, Sync.PIO_ACCOUNTS);
			}
		} catch (Exception e) {
			Log.e("PIA3", "GcmIntentService", e);
		} finally {
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
