// Stand-in: a plain stand-in for the Play licensing library (LVL), which can't be had here; its
// licence server stand-in always refuses.
package com.google.android.vending.licensing;

/**
 * The answer of a licence check; reasons are Policy.LICENSED, NOT_LICENSED or RETRY.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
