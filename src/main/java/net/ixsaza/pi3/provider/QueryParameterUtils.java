package net.ixsaza.pi3.provider;

import android.net.Uri;

public final class QueryParameterUtils {

	private QueryParameterUtils() {
	}

	/**
	 * A new array with arg first, followed by args (which may be null).
	 */
	public static String[] insertSelectionArg(String[] args, String arg) {
		if (args == null) return new String[] { arg };
		String[] newArgs = new String[args.length + 1];
		newArgs[0] = arg;
		System.arraycopy(args, 0, newArgs, 1, args.length);
		return newArgs;
	}

	/**
	 * The boolean value of a query parameter: absent gives defaultValue, "false" and "0" give
	 * false, anything else true.
	 */
	public static boolean readBooleanQueryParameter(Uri uri, String name, boolean defaultValue) {
		String value = uri.getQueryParameter(name);
		if (value == null) return defaultValue;
		value = value.toLowerCase();
		return !("false".equals(value) || "0".equals(value));
	}
}
