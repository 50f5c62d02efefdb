package org.json.ex;

import com.eldano.model.JSONFormat;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose nested objects and arrays are JSONObjectEx and JSONArrayEx, with getters for
 * the backend's date and time texts.
 */
public class JSONObjectEx extends JSONObject
{
	/**
	 * Initializes a new, empty instance of the JSONObjectEx class.
	 */
	public JSONObjectEx()
	{
		super();
	}


	/**
	 * Initializes a new instance of the JSONObjectEx class from JSON text. Every nested object or
	 * array, at any depth, becomes a JSONObjectEx or a JSONArrayEx.
	 * 
	 * @param json
	 * 			The JSON text of an object.
	 * @throws JSONException
	 * 			if the text is not a JSON object.
	 */
	public JSONObjectEx(String json) throws JSONException
	{
		super(json);

		JSONArray names = this.names();
		if (names != null)
		{
			for (int i = 0; i < names.length(); i++)
			{
				String name = names.getString(i);
				this.put(name, JSONObjectEx.toEx(this.get(name)));
			}
		}
	}


	/**
	 * Gets the object under the given name. A value kept as JSON text (the client stores nested
	 * settings that way) is parsed.
	 */
	@Override
	public JSONObjectEx getJSONObject(String name) throws JSONException
	{
		Object value = this.get(name);
		if (value instanceof String)
		{
			return new JSONObjectEx((String) value);
		}

		return (JSONObjectEx) JSONObjectEx.toEx(super.getJSONObject(name));
	}


	@Override
	public JSONArrayEx getJSONArray(String name) throws JSONException
	{
		return (JSONArrayEx) JSONObjectEx.toEx(super.getJSONArray(name));
	}


	/**
	 * Gets a date written in the SQL format ("yyyy-MM-dd HH:mm:ss").
	 * 
	 * @throws JSONException
	 * 			if the name is missing or its text is not such a date.
	 */
	public Date getDate(String name) throws JSONException
	{
		return JSONFormat.getDate(this, name);
	}


	/**
	 * Gets a time of day written as "HH:mm" ("9:05" and "09:05:00" are read too).
	 * 
	 * @throws JSONException
	 * 			if the name is missing or its text is not such a time.
	 */
	public Date getTime(String name) throws JSONException
	{
		return JSONFormat.getTime(this, name);
	}


	/**
	 * Tests if the name holds a value that getInt can read.
	 */
	public boolean hasInt(String name)
	{
		try
		{
			this.getInt(name);
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}


	/**
	 * Puts a text under the given name; a null text is put as "" (put would remove the name).
	 */
	public JSONObjectEx putString(String name, String value) throws JSONException
	{
		this.put(name, (value == null) ? "" : value);
		return this;
	}


	/**
	 * Gives the value with every plain JSONObject or JSONArray in it, at any depth, copied into a
	 * JSONObjectEx or a JSONArrayEx. Other values are returned as they are.
	 */
	static Object toEx(Object value) throws JSONException
	{
		if (value instanceof JSONObject && !(value instanceof JSONObjectEx))
		{
			JSONObject source = (JSONObject) value;
			JSONObjectEx object = new JSONObjectEx();
			JSONArray names = source.names();
			if (names != null)
			{
				for (int i = 0; i < names.length(); i++)
				{
					String name = names.getString(i);
					object.put(name, JSONObjectEx.toEx(source.get(name)));
				}
			}
			return object;
		}
		else if (value instanceof JSONArray && !(value instanceof JSONArrayEx))
		{
			JSONArray source = (JSONArray) value;
			JSONArrayEx array = new JSONArrayEx();
			for (int i = 0; i < source.length(); i++)
			{
				array.put(JSONObjectEx.toEx(source.get(i)));
			}
			return array;
		}

		return value;
	}
}
