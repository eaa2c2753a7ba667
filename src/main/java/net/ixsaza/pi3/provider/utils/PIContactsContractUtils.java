package net.ixsaza.pi3.provider.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Reading raw contacts and their data rows from the device's contacts provider.
 */
public final class PIContactsContractUtils {

	private PIContactsContractUtils() {
	}

	/**
	 * The raw contact with its ContactsContract.Data rows as sub-values under Data.CONTENT_URI;
	 * null when it does not exist.
	 */
	public static ParcelableEntity getRawContact(Context context, String[] projection, long rawContactId) {
		ContentResolver resolver = context.getContentResolver();
		ParcelableEntity entity = null;
		Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
				projection, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) entity = new ParcelableEntity(ParcelableEntityIterator.rowToValues(c));
			c.close();
		}
		if (entity != null) {
			ArrayList<Long> ids = new ArrayList<Long>();
			ids.add(rawContactId);
			for (ContentValues row : getAllData(context, ids)) entity.addSubValue(ContactsContract.Data.CONTENT_URI, row);
		}
		return entity;
	}

	/**
	 * Every data row of the given raw contacts.
	 */
	public static ArrayList<ContentValues> getAllData(Context context, ArrayList<Long> rawContactIds) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		if (rawContactIds == null || rawContactIds.isEmpty()) return list;
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " IN (" + TextUtils.join(",", rawContactIds) + ")", null,
				ContactsContract.Data.RAW_CONTACT_ID + "," + ContactsContract.Data._ID);
		if (c != null) {
			while (c.moveToNext()) list.add(ParcelableEntityIterator.rowToValues(c));
			c.close();
		}
		return list;
	}

	/**
	 * Drops rows that repeat an earlier row's mimetype and value (data1, compared ignoring case
	 * and surrounding spaces), as merged raw contacts often do.
	 */
	public static void filterDuplicateData(ArrayList<ContentValues> data) {
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < data.size(); i++) {
			ContentValues row = data.get(i);
			String value = row.getAsString(ContactsContract.Data.DATA1);
			if (value == null) continue;
			String key = row.getAsString(ContactsContract.Data.MIMETYPE) + "\u0000" + value.trim().toLowerCase();
			if (!seen.add(key)) {
				data.remove(i);
				i--;
			}
		}
	}

	/**
	 * The rows of one mimetype, in their order.
	 */
	public static ArrayList<ContentValues> filterAllData(ArrayList<ContentValues> data, String mimeType) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		if (data == null) return list;
		for (ContentValues row : data) {
			if (mimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) list.add(row);
		}
		return list;
	}

	/**
	 * The localized type label of a data row ("Home", "Work", its custom label, ...); null for
	 * kinds that have no type.
	 */
	public static String dataTypeToString(Context context, String mimeType, ContentValues row) {
		Resources res = context.getResources();
		Integer type = row.getAsInteger(ContactsContract.Data.DATA2);
		String label = row.getAsString(ContactsContract.Data.DATA3);
		int t = type == null ? 0 : type;
		CharSequence cs;
		if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = Phone.getTypeLabel(res, t, label);
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = Email.getTypeLabel(res, t, label);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = StructuredPostal.getTypeLabel(res, t, label);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = Organization.getTypeLabel(res, t, label);
		} else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = res.getString(Event.getTypeResource(type));
		} else if (Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = Relation.getTypeLabel(res, t, label);
		} else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
			cs = SipAddress.getTypeLabel(res, t, label);
		} else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
			Integer protocol = row.getAsInteger(Im.PROTOCOL);
			cs = protocol == null ? Im.getTypeLabel(res, t, label)
					: Im.getProtocolLabel(res, protocol, row.getAsString(Im.CUSTOM_PROTOCOL));
		} else {
			return null;
		}
		return cs == null ? null : cs.toString();
	}

	/**
	 * The titles of the groups that group-membership rows point at, joined with ", "; empty when
	 * there are none.
	 */
	public static CharSequence formatListOfValues(Context context, ArrayList<ContentValues> groups) {
		StringBuilder result = new StringBuilder();
		for (ContentValues row : groups) {
			Long groupId = row.getAsLong(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
			if (groupId == null)
				continue;
			Cursor c = context.getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId),
					new String[] { ContactsContract.Groups.TITLE }, null, null, null);
			if (c == null)
				continue;
			if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
				if (result.length() > 0)
					result.append(", ");
				result.append(c.getString(0));
			}
			c.close();
		}
		return result;
	}

	/**
	 * Data rows of a ContactsContract.Data query, one entity each.
	 */
	public static final class PIContactDataEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
			return new ParcelableEntityIterator(cursor) {
			};
		}
	}
}
