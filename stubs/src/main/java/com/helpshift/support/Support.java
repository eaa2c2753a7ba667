// Stand-in: a plain stand-in for the Helpshift support-chat SDK's screens (the SDK and its service
// can't be had here). Only the members the app calls; the conversation and FAQ screens are not
// available, so they only log.
package com.helpshift.support;

import android.app.Activity;
import android.util.Log;

public class Support {
	private static Support sInstance;

	public static synchronized Support getInstance() {
		if (sInstance == null)
			sInstance = new Support();
		return sInstance;
	}

	public static void showConversation(Activity activity) {
		Log.i("Helpshift", "support conversation not available (stand-in)");
	}

	public static void showFAQs(Activity activity) {
		Log.i("Helpshift", "support FAQs not available (stand-in)");
	}
}
