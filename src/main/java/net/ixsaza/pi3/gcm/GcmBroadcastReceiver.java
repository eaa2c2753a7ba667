package net.ixsaza.pi3.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.helpshift.Core;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to {@code GcmIntentService}, while ensuring that the device does not
 * go back to sleep in the transition.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The Helpshift check has its own try, so any failure there, including a message with no
        // extras where getExtras() returns null, never stops the message from reaching
        // GcmIntentService below.
        try {
	        Bundle extras = intent.getExtras();
	        String origin = extras.getString("origin");
	        if (origin != null && origin.equals("helpshift")) {
	            Core.handlePush(context, intent);
	        }
        } catch (Exception e) {
		}

        // The incoming intent itself is redirected, so the service receives the original extras
        // unchanged.
        try {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
            Log.e("PIA3", "GcmBroadcastReceiver()", e);
        }
    }
}
