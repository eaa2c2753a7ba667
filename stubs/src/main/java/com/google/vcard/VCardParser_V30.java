/*
 * Stand-in for the vCard library's VCardParser_V30 (the library is not served): reads vCard text
 * (3.0; 2.1 and 4.0 are read too) with ez-vcard and feeds every card to the added
 * VCardEntryConstructors. Only the members the app calls.
 */
package com.google.vcard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;

public class VCardParser_V30 {

	final ArrayList<VCardEntryConstructor> mInterpreters = new ArrayList<VCardEntryConstructor>();

	public VCardParser_V30() {
	}

	public void addInterpreter(VCardEntryConstructor interpreter) {
		mInterpreters.add(interpreter);
	}

	public void parse(InputStream is) throws IOException {
		List<VCard> cards = Ezvcard.parse(is).all();
		for (VCardEntryConstructor c : mInterpreters) {
			c.onStart();
			for (VCard card : cards) c.onEntry(card);
			c.onEnd();
		}
	}
}
