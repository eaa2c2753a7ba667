/*
 * Stand-in for the vCard library's VCardEntry (the library is not served): one contact read from
 * a vCard (by ez-vcard). createEntity writes it in the shape of a contact of the device's contacts
 * provider: the display name and one ContactsContract.Data row per name, phone, e-mail, address,
 * organisation, web site, note and birthday. Only the members the app calls.
 */
package com.google.vcard;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class VCardEntry {

	final VCard mCard;

	VCardEntry(VCard card) {
		mCard = card;
	}

	/**
	 * The name to show: the formatted name, else one made of the name parts, else the nickname,
	 * organisation, first e-mail or first phone number; "" when the card has none of them.
	 */
	public String getDisplayName() {
		if (mCard.getFormattedName() != null && !TextUtils.isEmpty(mCard.getFormattedName().getValue()))
			return mCard.getFormattedName().getValue().trim();
		String n = composeName(mCard.getStructuredName());
		if (n.length() != 0) return n;
		if (mCard.getNickname() != null && !mCard.getNickname().getValues().isEmpty())
			return mCard.getNickname().getValues().get(0);
		Organization org = mCard.getOrganization();
		if (org != null && !org.getValues().isEmpty()) return TextUtils.join(", ", org.getValues());
		if (!mCard.getEmails().isEmpty() && mCard.getEmails().get(0).getValue() != null)
			return mCard.getEmails().get(0).getValue();
		if (!mCard.getTelephoneNumbers().isEmpty() && mCard.getTelephoneNumbers().get(0).getText() != null)
			return mCard.getTelephoneNumbers().get(0).getText();
		return "";
	}

	static String composeName(StructuredName sn) {
		if (sn == null) return "";
		StringBuilder sb = new StringBuilder();
		for (String p : sn.getPrefixes()) append(sb, p);
		append(sb, sn.getGiven());
		for (String p : sn.getAdditionalNames()) append(sb, p);
		append(sb, sn.getFamily());
		for (String p : sn.getSuffixes()) append(sb, p);
		return sb.toString();
	}

	static void append(StringBuilder sb, String part) {
		if (TextUtils.isEmpty(part)) return;
		if (sb.length() != 0) sb.append(' ');
		sb.append(part.trim());
	}

	/**
	 * Puts the contact into entity: Contacts.DISPLAY_NAME among its values and the data rows as
	 * sub-values under ContactsContract.Data.CONTENT_URI.
	 */
	public void createEntity(ParcelableEntity entity) {
		entity.getEntityValues().put(ContactsContract.Contacts.DISPLAY_NAME, getDisplayName());

		StructuredName sn = mCard.getStructuredName();
		ContentValues name = row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(CommonDataKinds.StructuredName.DISPLAY_NAME, getDisplayName());
		if (sn != null) {
			name.put(CommonDataKinds.StructuredName.GIVEN_NAME, sn.getGiven());
			name.put(CommonDataKinds.StructuredName.FAMILY_NAME, sn.getFamily());
			name.put(CommonDataKinds.StructuredName.MIDDLE_NAME, join(sn.getAdditionalNames()));
			name.put(CommonDataKinds.StructuredName.PREFIX, join(sn.getPrefixes()));
			name.put(CommonDataKinds.StructuredName.SUFFIX, join(sn.getSuffixes()));
		}
		add(entity, name);

		if (mCard.getNickname() != null && !mCard.getNickname().getValues().isEmpty()) {
			ContentValues cv = row(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Nickname.NAME, mCard.getNickname().getValues().get(0));
			add(entity, cv);
		}

		for (Telephone tel : mCard.getTelephoneNumbers()) {
			String number = tel.getText() != null ? tel.getText() : (tel.getUri() != null ? tel.getUri().getNumber() : null);
			if (TextUtils.isEmpty(number)) continue;
			ContentValues cv = row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Phone.NUMBER, number);
			cv.put(CommonDataKinds.Phone.TYPE, phoneType(tel.getTypes()));
			add(entity, cv);
		}

		for (Email email : mCard.getEmails()) {
			if (TextUtils.isEmpty(email.getValue())) continue;
			ContentValues cv = row(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Email.DATA, email.getValue());
			List<EmailType> types = email.getTypes();
			cv.put(CommonDataKinds.Email.TYPE, types.contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
					: types.contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK : CommonDataKinds.Email.TYPE_OTHER);
			add(entity, cv);
		}

		for (Address adr : mCard.getAddresses()) {
			ContentValues cv = row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal.STREET, adr.getStreetAddressFull());
			cv.put(CommonDataKinds.StructuredPostal.POBOX, adr.getPoBox());
			cv.put(CommonDataKinds.StructuredPostal.CITY, adr.getLocality());
			cv.put(CommonDataKinds.StructuredPostal.REGION, adr.getRegion());
			cv.put(CommonDataKinds.StructuredPostal.POSTCODE, adr.getPostalCode());
			cv.put(CommonDataKinds.StructuredPostal.COUNTRY, adr.getCountry());
			cv.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, formatAddress(adr));
			List<AddressType> types = adr.getTypes();
			cv.put(CommonDataKinds.StructuredPostal.TYPE, types.contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME
					: types.contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK : CommonDataKinds.StructuredPostal.TYPE_OTHER);
			add(entity, cv);
		}

		Organization org = mCard.getOrganization();
		List<Title> titles = mCard.getTitles();
		if ((org != null && !org.getValues().isEmpty()) || !titles.isEmpty()) {
			ContentValues cv = row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			if (org != null && !org.getValues().isEmpty()) {
				cv.put(CommonDataKinds.Organization.COMPANY, org.getValues().get(0));
				if (org.getValues().size() > 1) cv.put(CommonDataKinds.Organization.DEPARTMENT, org.getValues().get(1));
			}
			if (!titles.isEmpty()) cv.put(CommonDataKinds.Organization.TITLE, titles.get(0).getValue());
			cv.put(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
			add(entity, cv);
		}

		for (Url url : mCard.getUrls()) {
			if (TextUtils.isEmpty(url.getValue())) continue;
			ContentValues cv = row(CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Website.URL, url.getValue());
			add(entity, cv);
		}

		for (Note note : mCard.getNotes()) {
			if (TextUtils.isEmpty(note.getValue())) continue;
			ContentValues cv = row(CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Note.NOTE, note.getValue());
			add(entity, cv);
		}

		Birthday bday = mCard.getBirthday();
		if (bday != null) {
			String date = bday.getDate() != null ? bday.getDate().toString()
					: bday.getPartialDate() != null ? bday.getPartialDate().toISO8601(true) : bday.getText();
			if (!TextUtils.isEmpty(date)) {
				ContentValues cv = row(CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				cv.put(CommonDataKinds.Event.START_DATE, date);
				cv.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
				add(entity, cv);
			}
		}
	}

	static ContentValues row(String mimeType) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE, mimeType);
		return cv;
	}

	static void add(ParcelableEntity entity, ContentValues cv) {
		entity.addSubValue(ContactsContract.Data.CONTENT_URI, cv);
	}

	static String join(List<String> parts) {
		return parts == null || parts.isEmpty() ? null : TextUtils.join(" ", parts);
	}

	static int phoneType(List<TelephoneType> types) {
		boolean fax = types.contains(TelephoneType.FAX);
		if (types.contains(TelephoneType.CELL)) return CommonDataKinds.Phone.TYPE_MOBILE;
		if (types.contains(TelephoneType.PAGER)) return CommonDataKinds.Phone.TYPE_PAGER;
		if (types.contains(TelephoneType.CAR)) return CommonDataKinds.Phone.TYPE_CAR;
		if (types.contains(TelephoneType.ISDN)) return CommonDataKinds.Phone.TYPE_ISDN;
		if (types.contains(TelephoneType.WORK)) return fax ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_WORK;
		if (types.contains(TelephoneType.HOME)) return fax ? CommonDataKinds.Phone.TYPE_FAX_HOME : CommonDataKinds.Phone.TYPE_HOME;
		if (fax) return CommonDataKinds.Phone.TYPE_OTHER_FAX;
		return CommonDataKinds.Phone.TYPE_OTHER;
	}

	static String formatAddress(Address adr) {
		if (!TextUtils.isEmpty(adr.getLabel())) return adr.getLabel();
		StringBuilder sb = new StringBuilder();
		line(sb, adr.getPoBox());
		line(sb, adr.getExtendedAddressFull());
		line(sb, adr.getStreetAddressFull());
		StringBuilder city = new StringBuilder();
		for (String p : new String[] { adr.getLocality(), adr.getRegion(), adr.getPostalCode() }) {
			if (TextUtils.isEmpty(p)) continue;
			if (city.length() != 0) city.append(' ');
			city.append(p);
		}
		line(sb, city.toString());
		line(sb, adr.getCountry());
		return sb.toString();
	}

	static void line(StringBuilder sb, String s) {
		if (TextUtils.isEmpty(s)) return;
		if (sb.length() != 0) sb.append('\n');
		sb.append(s);
	}
}
