// Stand-in: a plain stand-in for the Play licensing library (LVL), which can't be had here; its
// licence server stand-in always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy that keeps the server's answers (obfuscated) between checks; no answer but "not
 * licensed" comes here, so there is nothing to keep.
 */
public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
