package net.ixsaza.pi3.shared;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.List;

/**
 * Text helpers of the app. isHtml and formatCS come from net.ixsaza.pi3contract.shared.UtilsText.
 */
public final class UtilsText extends net.ixsaza.pi3contract.shared.UtilsText
{
	private UtilsText()
	{
	}

	/**
	 * The text to show for a stored icon; "" when there is none, so it can be appended as it is.
	 */
	public static String emojiToString(String icon)
	{
		String s = net.ixsaza.pi3contract.shared.UtilsText.emojiToString(icon);
		return s == null ? "" : s;
	}

	/**
	 * The strings of the given ids; id 0 gives "" (a separator in menus).
	 */
	public static CharSequence[] getStringArray(Context ctx, int[] ids)
	{
		CharSequence[] result = new CharSequence[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = ids[i] == 0 ? "" : ctx.getString(ids[i]);
		return result;
	}

	public static CharSequence[] getStringArray(Context ctx, List<Integer> ids)
	{
		CharSequence[] result = new CharSequence[ids.size()];
		for (int i = 0; i < result.length; i++)
		{
			Integer id = ids.get(i);
			result[i] = (id == null || id == 0) ? "" : ctx.getString(id);
		}
		return result;
	}

	/**
	 * The strings of the given ids, keyed by their index.
	 */
	public static SparseArray<CharSequence> getStringSparseArray(Context ctx, int[] ids)
	{
		SparseArray<CharSequence> result = new SparseArray<CharSequence>(ids.length);
		for (int i = 0; i < ids.length; i++)
			result.put(i, ids[i] == 0 ? "" : ctx.getString(ids[i]));
		return result;
	}

	/**
	 * The strings of the given ids, each keyed by the value at the same index.
	 */
	public static SparseArray<String> getStringSparseArray(Context ctx, int[] values, int[] ids)
	{
		SparseArray<String> result = new SparseArray<String>(values.length);
		for (int i = 0; i < values.length && i < ids.length; i++)
			result.put(values[i], ids[i] == 0 ? "" : ctx.getString(ids[i]));
		return result;
	}

	/**
	 * text, or the string fallbackId when text is null or empty.
	 */
	public static String notNull(Context ctx, String text, int fallbackId)
	{
		return TextUtils.isEmpty(text) ? ctx.getString(fallbackId) : text;
	}

	/**
	 * text without leading and trailing blanks; null stays null.
	 */
	public static String trim(String text)
	{
		return text == null ? null : text.trim();
	}

	/**
	 * Orders texts alphabetically, ignoring case (case decides only between otherwise equal texts);
	 * null comes first.
	 */
	public static int compare(CharSequence a, CharSequence b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		String sa = a.toString();
		String sb = b.toString();
		int result = sa.compareToIgnoreCase(sb);
		return result != 0 ? result : sa.compareTo(sb);
	}

	/**
	 * Case-insensitive order; null comes first.
	 */
	public static int compareIgnoreCase(String a, String b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return a.compareToIgnoreCase(b);
	}
}
