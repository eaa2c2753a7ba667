package net.ixsaza.pi3.prefs.sort;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * One entry of the note sort order (Prefs appNoteSortOrder2). Field indexes: 0 title, 1 starred,
 * 2 created date, 3 modified date, 4 pin date.
 * The stored form is a comma list of "field:direction" entries, direction 1 = ascending and
 * 0 = descending, e.g. "1:0,3:0".
 */
public class NoteSortOrderInfo {
	public int mFieldIndex;
	public boolean mAsc;

	public NoteSortOrderInfo(int fieldIndex, boolean asc) {
		mFieldIndex = fieldIndex;
		mAsc = asc;
	}

	/**
	 * Starred notes first, then the most recently modified.
	 */
	public static ArrayList<NoteSortOrderInfo> getDefault() {
		ArrayList<NoteSortOrderInfo> list = new ArrayList<NoteSortOrderInfo>();
		list.add(new NoteSortOrderInfo(1, false));
		list.add(new NoteSortOrderInfo(3, false));
		return list;
	}

	public static String arrayToString(ArrayList<NoteSortOrderInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (NoteSortOrderInfo info : list) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(info.mFieldIndex).append(':').append(info.mAsc ? 1 : 0);
		}
		return sb.toString();
	}

	/**
	 * Entries that do not parse are skipped, so an empty or broken string gives an empty list
	 * (all notes compare equal).
	 */
	public static ArrayList<NoteSortOrderInfo> stringToArray(String str) {
		ArrayList<NoteSortOrderInfo> list = new ArrayList<NoteSortOrderInfo>();
		if (TextUtils.isEmpty(str))
			return list;
		for (String entry : str.split(",")) {
			String[] parts = entry.trim().split(":");
			try {
				list.add(new NoteSortOrderInfo(Integer.parseInt(parts[0].trim()),
						parts.length < 2 || !"0".equals(parts[1].trim())));
			} catch (NumberFormatException e) {
				Log.e("PIA3", "Bad note sort order entry: " + entry);
			}
		}
		return list;
	}
}
