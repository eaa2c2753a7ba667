// Stand-in: a plain stand-in for the Play licensing library (LVL), which can't be had here; its
// licence server stand-in always refuses.
package com.google.android.vending.licensing;

/**
 * How the licence server's answers are kept; here only the answer codes.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
