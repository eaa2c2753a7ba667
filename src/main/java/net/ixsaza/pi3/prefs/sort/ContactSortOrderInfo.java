package net.ixsaza.pi3.prefs.sort;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * One entry of the contact sort order (Prefs appContactSortOrder1). Field indexes: 0 name
 * (first last), 1 name (last, first), 2 starred, 3 last contacted.
 * The stored form is a comma list of "field:direction" entries, direction 1 = ascending and
 * 0 = descending, e.g. "0:1".
 */
public class ContactSortOrderInfo {
	public int mFieldIndex;
	public boolean mAsc;

	public ContactSortOrderInfo(int fieldIndex, boolean asc) {
		mFieldIndex = fieldIndex;
		mAsc = asc;
	}

	/**
	 * By name, first name first.
	 */
	public static ArrayList<ContactSortOrderInfo> getDefault() {
		ArrayList<ContactSortOrderInfo> list = new ArrayList<ContactSortOrderInfo>();
		list.add(new ContactSortOrderInfo(0, true));
		return list;
	}

	public static String arrayToString(ArrayList<ContactSortOrderInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (ContactSortOrderInfo info : list) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(info.mFieldIndex).append(':').append(info.mAsc ? 1 : 0);
		}
		return sb.toString();
	}

	/**
	 * Entries that do not parse are skipped, so an empty or broken string gives an empty list
	 * (all contacts compare equal).
	 */
	public static ArrayList<ContactSortOrderInfo> stringToArray(String str) {
		ArrayList<ContactSortOrderInfo> list = new ArrayList<ContactSortOrderInfo>();
		if (TextUtils.isEmpty(str))
			return list;
		for (String entry : str.split(",")) {
			String[] parts = entry.trim().split(":");
			try {
				list.add(new ContactSortOrderInfo(Integer.parseInt(parts[0].trim()),
						parts.length < 2 || !"0".equals(parts[1].trim())));
			} catch (NumberFormatException e) {
				Log.e("PIA3", "Bad contact sort order entry: " + entry);
			}
		}
		return list;
	}
}
