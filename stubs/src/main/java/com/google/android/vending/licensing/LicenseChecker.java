// Stand-in: a plain stand-in for the Play licensing library (LVL), which can't be had here; its
// licence server stand-in always refuses. Only the members the app calls.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the licence server whether this install is licensed. There is no licence server here: the
 * answer is always "not licensed", given to the callback's dontAllow on the main thread.
 */
public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDestroyed = false;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed)
					callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	public synchronized void onDestroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}
