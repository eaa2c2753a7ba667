package net.ixsaza.pi3.shared.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array (on org.json). Objects and arrays read from it share their content with it.
 */
public class PIJSONArray
{
	final JSONArray mJson;

	public PIJSONArray()
	{
		mJson = new JSONArray();
	}

	PIJSONArray(JSONArray json)
	{
		mJson = json;
	}

	public PIJSONArray(PIJSONTokener tokener) throws PIJSONException
	{
		try
		{
			mJson = new JSONArray(tokener.mTokener);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public int length()
	{
		return mJson.length();
	}

	/**
	 * The value at index: a String, Number, Boolean, PIJSONObject or PIJSONArray.
	 */
	public Object get(int index) throws PIJSONException
	{
		try
		{
			return PIJSONObject.wrap(mJson.get(index));
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject getJSONObject(int index) throws PIJSONException
	{
		try
		{
			return new PIJSONObject(mJson.getJSONObject(index));
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public String getString(int index) throws PIJSONException
	{
		try
		{
			return mJson.getString(index);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	/**
	 * Appends value (a string, number, boolean, PIJSONObject or PIJSONArray).
	 */
	public PIJSONArray put(Object value)
	{
		mJson.put(PIJSONObject.unwrap(value));
		return this;
	}
}
