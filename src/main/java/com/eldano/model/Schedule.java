package com.eldano.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A period of a staff member's calendar, read from the backend's "schedule_inv" list; the
 * calendar views draw it as unavailable.
 */
public class Schedule
{
	// Properties.
	public Date start;
	public Date end;


	/**
	 * Initializes a new instance of the Schedule class.
	 * 
	 * @param json
	 * 			A JSONObject instance with the following structure:
	 * 			{
	 * 				start: "String",
	 * 				end: "String",
	 * 			}
	 * 			Both dates are in the SQL format ("yyyy-MM-dd HH:mm:ss").
	 * @throws JSONException
	 * 			if either date is missing or malformed.
	 */
	public Schedule(JSONObject json) throws JSONException
	{
		this.start = JSONFormat.getDate(json, "start");
		this.end = JSONFormat.getDate(json, "end");
	}
}
