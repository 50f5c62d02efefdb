package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * Represents a schedule for a business.
 * 
 */
public class WorkHourGroup implements Parcelable {

	public int groupId;

	public String description;

	public ScheduleMode type;
	
	public int status;

	public ArrayList<WorkHour> listWorkHours;

	/**
	 * Simple empty Schedule object
	 */
	public WorkHourGroup() {
		groupId = -1;
		type = ScheduleMode.Business;
		status = 0;
		description = "";
		listWorkHours = new ArrayList<WorkHour>();
	}

	/**
	 * Schedule class from a JSONObjectEx.
	 * 
	 * Parses the JSONObjectEx and initializes every field of the object.
	 * 
	 * @param schedule
	 *            the JSONObjectEx to chew on
	 * @throws JSONException
	 *             if the schedule object doesn't have wh_group_id or workhours
	 *             elements, or if any inner attribute fails parsing.
	 */
	public WorkHourGroup(JSONObjectEx schedule) throws JSONException {
		groupId = schedule.getInt("wh_group_id");
		description = schedule.getString("description");
		status = schedule.getInt("status");
		int typeValue = schedule.getInt("type");
		// The numeric type from JSON is mapped by ScheduleMode.fromInteger.
		type = ScheduleMode.fromInteger(typeValue);
		listWorkHours = new ArrayList<WorkHour>();

		// Parse JSONObjects within the "workhours" part.
		JSONArrayEx workHours = schedule.getJSONArray("workhours");
		// One bad entry makes the whole constructor throw JSONException, so no partly built group
		// is returned.
		for (int idx = 0; idx < workHours.length(); idx++) {
			JSONObjectEx jsonWh = workHours.getJSONObject(idx);
			WorkHour wh = new WorkHour(jsonWh);
			listWorkHours.add(wh);
		}
	}
	
	public WorkHourGroup(Parcel in) {
		// this() runs first so listWorkHours exists before readTypedList fills it.
		this();
		readFromParcel(in);
	}
	
	@Override
	public WorkHourGroup clone() {
		WorkHourGroup g = new WorkHourGroup();
		g.groupId = groupId;
		g.description = description;
		g.status = status;
		g.type = type;
		// Shallow copy: a new list holding the same WorkHour objects, so merging one changes both
		// groups.
		g.listWorkHours = new ArrayList<WorkHour>(listWorkHours);
		return g;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(groupId);
		dest.writeInt(status);
		dest.writeInt(type.getValue());
		dest.writeString(description);
		// The size is written before the list, and the list only when non-empty. readFromParcel
		// relies on this guard and order, so both sides must change together.
		dest.writeInt(listWorkHours.size());
		if (listWorkHours.size() > 0)
			dest.writeTypedList(listWorkHours);
	}
	
	private void readFromParcel(Parcel in) {
		groupId = in.readInt();
		status = in.readInt();
		type = ScheduleMode.fromInteger(in.readInt());
		description = in.readString();
		int listSize = in.readInt();
		// readTypedList fills the empty list created by this().
		if (listSize > 0)
			in.readTypedList(listWorkHours, WorkHour.CREATOR);
		else
			listWorkHours = new ArrayList<WorkHour>();

	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
		@Override
		public Object createFromParcel(Parcel source) {
			return new WorkHourGroup(source);
		}
		
		@Override
		public WorkHourGroup[] newArray(int size) {
			return new WorkHourGroup[size];
		}
		
	};
	
	/**
	 * -1 is the id left by the empty constructor.
	 */
	public boolean isExisting() {
		return groupId != -1;
	}

}
