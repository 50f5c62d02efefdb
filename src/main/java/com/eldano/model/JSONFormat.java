/*
 * Static helpers that read typed values from a JSONObject. The optional getters turn an absent or
 * unusable value into null. getTime and getDate require the key, parse its text with formats
 * supplied by FormatUtils, and rethrow any parse failure as a JSONException that includes the
 * offending text.
 */
package com.eldano.model;

import com.eldano.utils.FormatUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONFormat {

	// JSON helper functions (the optional getters return NULL whenever the value is absent)
	public static Integer getOptionalInteger(JSONObject obj, String name) throws JSONException  {
		Integer value;
		try {
			value = obj.getInt(name);
		}
		catch(JSONException e) {
			value = null;
		}
		return value;
	}

	public static Double getOptionalDouble(JSONObject obj, String name) throws JSONException {
		// optDouble returns NaN for a missing or non-numeric value, and that NaN is turned into
		// null.
		double value = obj.optDouble(name);
		return Double.isNaN(value) ? null : value;
	}

	public static Date getTime(JSONObject obj, String name) throws JSONException {
		String textTime = obj.getString(name);
		try {
			Date time = FormatUtils.getTimeBackendFormat().parse(textTime);
			return time;
		}
		catch(ParseException e) {
			throw new JSONException(String.format("Error parsing JSON time (%s) : %s", textTime, e.getMessage()));
		}
	}


	public static Date getDate(JSONObject obj, String name) throws JSONException {
		String textDate = obj.getString(name);
		try {
			Date date = FormatUtils.getDateFormatSQL().parse(textDate);
			return date;
		}
		catch(ParseException e) {
			throw new JSONException(String.format("Error parsing JSON date (%s) : %s", textDate, e.getMessage()));
		}
	}

}
