package net.ixsaza.pi3.shared;

import android.net.Uri;

/**
 * URI helpers.
 */
public final class UtilsUri
{
	private UtilsUri()
	{
	}

	/**
	 * text made safe for one path segment or query value of a URI (reserved characters are
	 * %-escaped as UTF-8); null gives null.
	 */
	public static String encode(String text)
	{
		return text == null ? null : Uri.encode(text);
	}
}
