// Stand-in: a plain stand-in for the Play licensing library (LVL), which can't be had here; its
// licence server stand-in always refuses.
package com.google.android.vending.licensing;

/**
 * The obfuscator keyed by the app's salt, package and device id; it has nothing to hide here.
 */
public class AESObfuscator implements Obfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
