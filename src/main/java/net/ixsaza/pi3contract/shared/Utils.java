package net.ixsaza.pi3contract.shared;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the contract classes and the app (net.ixsaza.pi3.shared.Utils offers the same
 * members).
 */
public class Utils {

	protected Utils() {
	}

	public static boolean isAPI(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * Comma-joined ids, "" for null or an empty list.
	 */
	public static String listToString(List<Long> list) {
		if (list == null || list.isEmpty()) return "";
		return TextUtils.join(",", list);
	}

	public static String longArrayToString(List<Long> list) {
		return listToString(list);
	}

	public static String longArrayToString(long[] array) {
		if (array == null || array.length == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i != 0) sb.append(',');
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Parses a comma-separated id list; empty entries are skipped. null or "" gives an empty
	 * array.
	 */
	public static long[] stringToArray(String s) {
		ArrayList<Long> list = new ArrayList<Long>();
		if (!TextUtils.isEmpty(s)) {
			for (String part : s.split(",")) {
				part = part.trim();
				if (part.length() != 0) list.add(Long.parseLong(part));
			}
		}
		return toArrayLong(list);
	}

	public static long[] toArrayLong(List<Long> list) {
		if (list == null) return new long[0];
		long[] array = new long[list.size()];
		for (int i = 0; i < array.length; i++) array[i] = list.get(i);
		return array;
	}
}
