package net.ixsaza.pi3contract.shared;

import android.text.Html;

import java.util.regex.Pattern;

/**
 * Text helpers shared by the contract classes and the app (net.ixsaza.pi3.shared.UtilsText offers
 * the same members).
 */
public class UtilsText {

	private static final Pattern HTML_PATTERN = Pattern.compile(
			"<(br|p|div|span|b|i|u|s|em|strong|font|ul|ol|li|h[1-6]|a|img|table|tr|td|blockquote|pre|hr)(\\s[^>]*)?/?>|</[a-z][a-z0-9]*>|&(nbsp|amp|lt|gt|quot|#[0-9]+);",
			Pattern.CASE_INSENSITIVE);

	protected UtilsText() {
	}

	/**
	 * True when the text holds HTML markup (tags or entities).
	 */
	public static boolean isHtml(String text) {
		return text != null && HTML_PATTERN.matcher(text).find();
	}

	/**
	 * HTML text becomes styled text; plain text is returned as it is, null as "".
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence formatCS(String text) {
		if (text == null) return "";
		if (!isHtml(text)) return text;
		CharSequence cs = Html.fromHtml(text);
		// fromHtml ends paragraphs with line breaks; drop the trailing ones
		int end = cs.length();
		while (end > 0 && cs.charAt(end - 1) == '\n') end--;
		return cs.subSequence(0, end);
	}

	/**
	 * An icon is stored as the text of its emoji (one character from the icon selection); this
	 * gives the text to show or to write into a description line. null stays null.
	 */
	public static String emojiToString(String icon) {
		if (icon == null) return null;
		return icon.trim();
	}

	/**
	 * The inverse of emojiToString: the stored icon for the text read back, null when empty.
	 */
	public static String stringToEmoji(String text) {
		if (text == null) return null;
		text = text.trim();
		return text.length() == 0 ? null : text;
	}
}
