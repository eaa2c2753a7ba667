package net.ixsaza.pi3.shared.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object (on org.json). Objects and arrays read from it share their content with it, so
 * changing them changes it.
 */
public class PIJSONObject
{
	final JSONObject mJson;

	public PIJSONObject()
	{
		mJson = new JSONObject();
	}

	PIJSONObject(JSONObject json)
	{
		mJson = json;
	}

	public PIJSONObject(String text) throws PIJSONException
	{
		this(new PIJSONTokener(text));
	}

	public PIJSONObject(PIJSONTokener tokener) throws PIJSONException
	{
		try
		{
			mJson = new JSONObject(tokener.mTokener);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	/**
	 * Whether the object has a value for name (JSON null included).
	 */
	public boolean has(String name)
	{
		return mJson.has(name);
	}

	public String getString(String name) throws PIJSONException
	{
		try
		{
			return mJson.getString(name);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public int getInt(String name) throws PIJSONException
	{
		try
		{
			return mJson.getInt(name);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public long getLong(String name) throws PIJSONException
	{
		try
		{
			return mJson.getLong(name);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public double getDouble(String name) throws PIJSONException
	{
		try
		{
			return mJson.getDouble(name);
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject getJSONObject(String name) throws PIJSONException
	{
		try
		{
			return new PIJSONObject(mJson.getJSONObject(name));
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	public PIJSONArray getJSONArray(String name) throws PIJSONException
	{
		try
		{
			return new PIJSONArray(mJson.getJSONArray(name));
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	/**
	 * Sets name to value: a string, number, boolean, PIJSONObject or PIJSONArray; null removes
	 * name.
	 */
	public PIJSONObject put(String name, Object value) throws PIJSONException
	{
		try
		{
			mJson.put(name, unwrap(value));
			return this;
		}
		catch (JSONException e)
		{
			throw new PIJSONException(e);
		}
	}

	static Object unwrap(Object value)
	{
		if (value instanceof PIJSONObject)
			return ((PIJSONObject)value).mJson;
		if (value instanceof PIJSONArray)
			return ((PIJSONArray)value).mJson;
		return value;
	}

	static Object wrap(Object value)
	{
		if (value instanceof JSONObject)
			return new PIJSONObject((JSONObject)value);
		if (value instanceof JSONArray)
			return new PIJSONArray((JSONArray)value);
		return value;
	}

	/**
	 * The object as compact JSON text.
	 */
	@Override
	public String toString()
	{
		return mJson.toString();
	}
}
