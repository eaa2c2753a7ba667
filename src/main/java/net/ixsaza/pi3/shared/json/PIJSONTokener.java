package net.ixsaza.pi3.shared.json;

import org.json.JSONTokener;

/**
 * Reads JSON text for PIJSONObject and PIJSONArray (on org.json).
 */
public class PIJSONTokener
{
	final JSONTokener mTokener;

	public PIJSONTokener(String text)
	{
		mTokener = new JSONTokener(text);
	}
}
