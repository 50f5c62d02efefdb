package com.eldano.model;

import com.eldano.utils.DateUtils;
import com.eldano.utils.ObjectUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * Representation of a block of a staff member's calendar; an appointment is a booked one.
 */
public class TimeBlock implements Serializable
{
	// Properties.
	public int merchantId;
	public int calendarId;
	public int staffId;
	public int appointmentId;
	public Date start;
	public Date end;
	public Date lastUpdate;
	public String description;
	public TimeBlockStatus status;


	/**
	 * Initializes a new instance of the TimeBlock class.
	 */
	public TimeBlock()
	{
		// The -1 ids mark a time block that has not been saved.
		this.merchantId = -1;
		this.calendarId = -1;
		this.staffId = -1;
		this.appointmentId = -1;
		this.start = new Date();
		this.end = new Date();
		this.lastUpdate = null;
		this.description = "";
		this.status = TimeBlockStatus.Free;
	}


	/**
	 * Initializes a new instance of the TimeBlock class.
	 * 
	 * @param json
	 * 			A JSONObject instance containing JSON formatted elements pertaining to a time block.
	 * 		   	This object must have the following structure: 
	 * 		   	{
	 * 				merchant_id: "Int",
	 * 				calendar_id: "Int",
	 * 				staff_id: "Int",
	 * 				appt_id: "Int", (optional; absent or -1 for a block that is no appointment)
	 * 				start: "String",
	 * 				stop: "String",
	 * 				lastupdate: "String",
	 * 				description: "String", (optional)
	 * 				status: "Int",
	 * 		   	}
	 * 			Dates are in the SQL format ("yyyy-MM-dd HH:mm:ss").
	 * @throws JSONException
	 * 			if the JSON object is invalid.
	 */
	public TimeBlock(JSONObjectEx json) throws JSONException
	{
		this.merchantId = json.getInt("merchant_id");
		this.calendarId = json.getInt("calendar_id");
		this.staffId = json.getInt("staff_id");
		this.appointmentId = json.optInt("appt_id", -1);
		this.start = json.getDate("start");
		this.end = json.getDate("stop");
		this.lastUpdate = json.getDate("lastupdate");
		
		// A JSON null comes back from optString as the text "null".
		this.description = json.optString("description", "");
		if (this.description.equals("null"))
		{
			this.description = "";
		}

		// fromInteger throws IllegalArgumentException for codes outside 0..2.
		this.status = TimeBlockStatus.fromInteger(json.getInt("status"));
	}

	
	@Override
	public TimeBlock clone()
	{
		// References (dates) are shared, not deep-copied.
		TimeBlock block = new TimeBlock();
		block.merge(this);
		
		return block;
	}


	/**
	 * Tests if the supplied object has the same content as this time block.
	 * 
	 * @param obj
	 * 			The object to test for content equality.
	 * @return
	 * 			true if the supplied object has the same content, false otherwise.
	 */
	public boolean contentIsEqual(Object obj)
	{
		boolean equal = false;
		
		if (obj != null)
		{
			if (obj == this)
			{
				equal = true;
			}
			else if (obj instanceof TimeBlock)
			{
				TimeBlock block = (TimeBlock) obj;
				// lastUpdate is bookkeeping of the server and takes no part.
				if (this.merchantId == block.merchantId &&
					this.calendarId == block.calendarId &&
					this.staffId == block.staffId &&
					this.appointmentId == block.appointmentId &&
					ObjectUtils.objectEquals(this.start, block.start) &&
					ObjectUtils.objectEquals(this.end, block.end) &&
					ObjectUtils.objectEquals(this.description, block.description) &&
					this.status == block.status)
				{
					equal = true;
				}
			}
		}
		
		return equal;
	}


	/**
	 * Merges the content of the supplied time block into the current time block.
	 * 
	 * @param block
	 * 			The time block to merge.
	 */
	public void merge(TimeBlock block)
	{
		if (this != block)
		{
			this.merchantId = block.merchantId;
			this.calendarId = block.calendarId;
			this.staffId = block.staffId;
			this.appointmentId = block.appointmentId;
			this.start = block.start;
			this.end = block.end;
			this.lastUpdate = block.lastUpdate;
			this.description = block.description;
			this.status = block.status;
		}
	}


	/**
	 * Gets the value that indicates whether the time block belongs to an appointment.
	 */
	public boolean isAppointment()
	{
		return this.appointmentId > 0;
	}


	/**
	 * Gets the value that indicates whether the time block has ended.
	 */
	public boolean isPast()
	{
		return this.end.before(new Date());
	}


	/**
	 * Puts the end on the day of the start, keeping its time of day. An end at midnight closes the
	 * start's day, so it goes to the following day.
	 */
	public void normalizeDuration()
	{
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(this.start);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(this.end);
		endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
		endCalendar.set(Calendar.DAY_OF_YEAR, startCalendar.get(Calendar.DAY_OF_YEAR));

		if (DateUtils.isMidnight(endCalendar))
		{
			endCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		this.end = endCalendar.getTime();
	}
}
