/*
 * Stand-in for the vCard library's VCardEntryHandler (the library is not served): the callback
 * that VCardEntryConstructor calls for each contact a parse produces. Only the members the app
 * calls.
 */
package com.google.vcard;

public interface VCardEntryHandler {
	void onStart();

	void onEntryCreated(VCardEntry entry);

	void onEnd();
}
