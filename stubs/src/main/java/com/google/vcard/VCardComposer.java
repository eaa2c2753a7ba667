/*
 * Stand-in for the vCard library's VCardComposer (the library is not served): writes contacts of
 * the device's contacts provider as vCard 3.0 text (by ez-vcard), one contact per
 * createOneEntry call. init takes a contacts URI (all contacts, one contact, or a picked contact's
 * lookup URI) as the library's does. Only the members the app calls.
 */
package com.google.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

/**
 * Turns device contacts into vCard text in two steps: init queries the contact ids and display
 * names once and resets the cursor position mNext to 0, then each createOneEntry call takes the
 * next id, reads all its Data rows and maps them to card properties by MIME type in addRow, until
 * it returns null.
 */
public class VCardComposer {

	final Context mCtx;
	final int mVCardType;
	ArrayList<Long> mContactIds;
	ArrayList<String> mDisplayNames;
	int mNext;

	/**
	 * vcardType is the library's option word; every card is written as vCard 3.0.
	 */
	public VCardComposer(Context ctx, int vcardType) {
		mCtx = ctx;
		// The option word is only stored and never read, so it changes nothing here, unlike the
		// vCard library, where it picks the version and format of the cards written.
		mVCardType = vcardType;
	}

	/**
	 * Selects the contacts of contentUri (with the optional selection and order). false when
	 * there is none or the contacts cannot be read.
	 */
	public boolean init(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
		mContactIds = new ArrayList<Long>();
		mDisplayNames = new ArrayList<String>();
		mNext = 0;
		Cursor c = null;
		try {
			c = mCtx.getContentResolver().query(contentUri,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					selection, selectionArgs, sortOrder);
			while (c != null && c.moveToNext()) {
				mContactIds.add(c.getLong(0));
				mDisplayNames.add(c.getString(1));
			}
		} catch (Exception e) {
			Log.e("PIA3", "VCardComposer.init", e);
		} finally {
			if (c != null) c.close();
		}
		return !mContactIds.isEmpty();
	}

	/**
	 * The vCard of the next selected contact; null when init was not called or found no (more)
	 * contacts.
	 */
	public String createOneEntry() {
		if (mContactIds == null || mNext >= mContactIds.size()) return null;
		long id = mContactIds.get(mNext);
		String displayName = mDisplayNames.get(mNext);
		mNext++;

		VCard card = new VCard();
		if (!TextUtils.isEmpty(displayName)) card.setFormattedName(displayName);
		ContentResolver cr = mCtx.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=?",
					new String[] { String.valueOf(id) }, null);
			while (c != null && c.moveToNext()) addRow(card, c);
		} catch (Exception e) {
			Log.e("PIA3", "VCardComposer.createOneEntry", e);
		} finally {
			if (c != null) c.close();
		}
		if (card.getFormattedName() == null) card.setFormattedName("");
		return Ezvcard.write(card).version(VCardVersion.V3_0).prodId(false).go();
	}

	static String str(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? null : c.getString(i);
	}

	static int integer(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
	}

	void addRow(VCard card, Cursor c) {
		String mime = str(c, ContactsContract.Data.MIMETYPE);
		if (mime == null) return;
		if (mime.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
			StructuredName sn = new StructuredName();
			sn.setGiven(str(c, CommonDataKinds.StructuredName.GIVEN_NAME));
			sn.setFamily(str(c, CommonDataKinds.StructuredName.FAMILY_NAME));
			addPart(sn.getAdditionalNames(), str(c, CommonDataKinds.StructuredName.MIDDLE_NAME));
			addPart(sn.getPrefixes(), str(c, CommonDataKinds.StructuredName.PREFIX));
			addPart(sn.getSuffixes(), str(c, CommonDataKinds.StructuredName.SUFFIX));
			card.setStructuredName(sn);
			String dn = str(c, CommonDataKinds.StructuredName.DISPLAY_NAME);
			if (card.getFormattedName() == null && !TextUtils.isEmpty(dn)) card.setFormattedName(dn);
		} else if (mime.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
			String n = str(c, CommonDataKinds.Nickname.NAME);
			if (!TextUtils.isEmpty(n)) card.setNickname(n);
		} else if (mime.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
			String number = str(c, CommonDataKinds.Phone.NUMBER);
			if (TextUtils.isEmpty(number)) return;
			Telephone tel = new Telephone(number);
			switch (integer(c, CommonDataKinds.Phone.TYPE)) {
				case CommonDataKinds.Phone.TYPE_HOME: tel.getTypes().add(TelephoneType.HOME); break;
				case CommonDataKinds.Phone.TYPE_MOBILE: tel.getTypes().add(TelephoneType.CELL); break;
				case CommonDataKinds.Phone.TYPE_WORK: tel.getTypes().add(TelephoneType.WORK); break;
				case CommonDataKinds.Phone.TYPE_FAX_WORK: tel.getTypes().add(TelephoneType.WORK); tel.getTypes().add(TelephoneType.FAX); break;
				case CommonDataKinds.Phone.TYPE_FAX_HOME: tel.getTypes().add(TelephoneType.HOME); tel.getTypes().add(TelephoneType.FAX); break;
				case CommonDataKinds.Phone.TYPE_OTHER_FAX: tel.getTypes().add(TelephoneType.FAX); break;
				case CommonDataKinds.Phone.TYPE_PAGER: tel.getTypes().add(TelephoneType.PAGER); break;
				case CommonDataKinds.Phone.TYPE_CAR: tel.getTypes().add(TelephoneType.CAR); break;
				case CommonDataKinds.Phone.TYPE_ISDN: tel.getTypes().add(TelephoneType.ISDN); break;
				default: tel.getTypes().add(TelephoneType.VOICE); break;
			}
			card.addTelephoneNumber(tel);
		} else if (mime.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
			String address = str(c, CommonDataKinds.Email.DATA);
			if (TextUtils.isEmpty(address)) return;
			Email email = new Email(address);
			email.getTypes().add(EmailType.INTERNET);
			int type = integer(c, CommonDataKinds.Email.TYPE);
			if (type == CommonDataKinds.Email.TYPE_HOME) email.getTypes().add(EmailType.HOME);
			else if (type == CommonDataKinds.Email.TYPE_WORK) email.getTypes().add(EmailType.WORK);
			card.addEmail(email);
		} else if (mime.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
			Address adr = new Address();
			adr.setStreetAddress(str(c, CommonDataKinds.StructuredPostal.STREET));
			adr.setPoBox(str(c, CommonDataKinds.StructuredPostal.POBOX));
			adr.setLocality(str(c, CommonDataKinds.StructuredPostal.CITY));
			adr.setRegion(str(c, CommonDataKinds.StructuredPostal.REGION));
			adr.setPostalCode(str(c, CommonDataKinds.StructuredPostal.POSTCODE));
			adr.setCountry(str(c, CommonDataKinds.StructuredPostal.COUNTRY));
			adr.setLabel(str(c, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
			int type = integer(c, CommonDataKinds.StructuredPostal.TYPE);
			if (type == CommonDataKinds.StructuredPostal.TYPE_HOME) adr.getTypes().add(AddressType.HOME);
			else if (type == CommonDataKinds.StructuredPostal.TYPE_WORK) adr.getTypes().add(AddressType.WORK);
			card.addAddress(adr);
		} else if (mime.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
			Organization org = new Organization();
			addPart(org.getValues(), str(c, CommonDataKinds.Organization.COMPANY));
			addPart(org.getValues(), str(c, CommonDataKinds.Organization.DEPARTMENT));
			if (!org.getValues().isEmpty()) card.setOrganization(org);
			String title = str(c, CommonDataKinds.Organization.TITLE);
			if (!TextUtils.isEmpty(title)) card.addTitle(title);
		} else if (mime.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
			String url = str(c, CommonDataKinds.Website.URL);
			if (!TextUtils.isEmpty(url)) card.addUrl(url);
		} else if (mime.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
			String note = str(c, CommonDataKinds.Note.NOTE);
			if (!TextUtils.isEmpty(note)) card.addNote(note);
		} else if (mime.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
			String date = str(c, CommonDataKinds.Event.START_DATE);
			if (integer(c, CommonDataKinds.Event.TYPE) == CommonDataKinds.Event.TYPE_BIRTHDAY && !TextUtils.isEmpty(date))
				card.setBirthday(birthday(date));
		}
	}

	/**
	 * A contacts-provider date ("1990-01-15", or "--01-15" without a year) as a vCard birthday.
	 */
	static Birthday birthday(String date) {
		try {
			return new Birthday(java.time.LocalDate.parse(date));
		} catch (Exception e) {
			try {
				return new Birthday(ezvcard.util.PartialDate.parse(date));
			} catch (Exception e2) {
				return new Birthday(date);
			}
		}
	}

	static void addPart(java.util.List<String> list, String part) {
		if (!TextUtils.isEmpty(part)) list.add(part);
	}
}
