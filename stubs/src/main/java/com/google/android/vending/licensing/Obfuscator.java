// Stand-in: a plain stand-in for the Play licensing library (LVL), which can't be had here; its
// licence server stand-in always refuses.
package com.google.android.vending.licensing;

/**
 * Hides the kept answers of the licence server.
 */
public interface Obfuscator {
}
