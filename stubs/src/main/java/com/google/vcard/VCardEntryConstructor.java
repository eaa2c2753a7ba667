/*
 * Stand-in for the vCard library's VCardEntryConstructor (the library is not served): turns each
 * vCard that VCardParser_V30 reads into a VCardEntry and hands it to the registered handlers.
 * Only the members the app calls, plus what the parser needs.
 */
package com.google.vcard;

import java.util.ArrayList;

public class VCardEntryConstructor {

	final ArrayList<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();

	public VCardEntryConstructor() {
	}

	public void addEntryHandler(VCardEntryHandler handler) {
		mHandlers.add(handler);
	}

	void onStart() {
		for (VCardEntryHandler h : mHandlers) h.onStart();
	}

	void onEntry(ezvcard.VCard vcard) {
		VCardEntry entry = new VCardEntry(vcard);
		for (VCardEntryHandler h : mHandlers) h.onEntryCreated(entry);
	}

	void onEnd() {
		for (VCardEntryHandler h : mHandlers) h.onEnd();
	}
}
