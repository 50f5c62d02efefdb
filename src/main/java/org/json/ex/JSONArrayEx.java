package org.json.ex;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSONArray whose objects are JSONObjectEx. Arrays read through JSONObjectEx already hold
 * JSONObjectEx elements, so get(int) can be cast to it.
 */
public class JSONArrayEx extends JSONArray
{
	/**
	 * Initializes a new, empty instance of the JSONArrayEx class.
	 */
	public JSONArrayEx()
	{
		super();
	}


	@Override
	public JSONObjectEx getJSONObject(int index) throws JSONException
	{
		return (JSONObjectEx) JSONObjectEx.toEx(super.getJSONObject(index));
	}
}
