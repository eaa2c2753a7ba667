// Stand-in: a plain stand-in for the Helpshift support-chat SDK's entry point (the SDK and its
// service can't be had here). Only the members the app calls; it logs the install and the pushes;
// no chat service is reached.
package com.helpshift;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.helpshift.support.Support;

public class Core {
	public static void init(Support provider) {
	}

	public static void install(Application application, String apiKey, String domainName, String appId) {
		Log.i("Helpshift", "support chat stand-in installed (" + domainName + "), no chat service here");
	}

	public static void handlePush(Context context, Intent intent) {
		Log.i("Helpshift", "support chat push ignored by the stand-in: " + intent.getExtras());
	}
}
