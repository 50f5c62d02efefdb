/*
 * Holds one weekly time span (start, end, weekday) with an id, and moves it between JSON, a Parcel
 * and plain fields. The JSON constructor reads wh_id, start_ts, end_ts and weekday, and toJSON
 * writes the same keys with times formatted as hours and minutes. shouldMergeWith tests whether
 * two spans on the same weekday overlap or touch, and mergeWith then widens this span to cover
 * both. The Parcel constructor runs the no-argument constructor first, then readFromParcel, which
 * must read fields in the order writeToParcel writes them.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.eldano.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class WorkHour implements Parcelable {
	
	public int workHourId;
	
	public Date start;
	
	public Date end;
	
	public int weekday;
	
	public WorkHour() {
		workHourId = -1;
		start = new Date();
		end = new Date();
		weekday = 0;
	}
	
	public WorkHour(JSONObjectEx obj) throws JSONException {
		workHourId = obj.getInt("wh_id");
		start = obj.getTime("start_ts");
		end = obj.getTime("end_ts");
		weekday = obj.getInt("weekday");
	}
	
	public WorkHour(Parcel in) {
		this();
		readFromParcel(in);
	}
	
	/**
	 * Copies the times and weekday but keeps this object's own workHourId.
	 */
	public void merge(WorkHour other) {
		start = other.start;
		end = other.end;
		weekday = other.weekday;
	}
	
	public boolean shouldMergeWith(WorkHour wh) {
		// True when the weekdays match and the spans overlap or share an endpoint; 9:00-12:00 and
		// 12:00-14:00 touch, so they merge, while 9:00-11:00 and 12:00-14:00 do not.
		return 	wh.weekday == weekday 
				&& (
					(wh.start.before(end) && wh.end.after(start))
					|| wh.start.equals(end) 
					|| wh.end.equals(start));
	}
	
	public void mergeWith(WorkHour wh) {
		if (weekday != wh.weekday) {
			Log.w("WorkHour.java", "mergeWith : cannot merge with WorkHour not on the same weekday.");
			return;
		}
		
		// Keeps the earlier start and the later end, so 9:00-12:00 merged with 11:00-14:00 becomes
		// 9:00-14:00.
		if (wh.start.before(start)) {
			start = wh.start;
		}
		
		if (wh.end.after(end)) {
			end = wh.end;
		}
	}
	
	public JSONObjectEx toJSON() throws JSONException {
		JSONObjectEx obj = new JSONObjectEx();
		obj.put("wh_id", workHourId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm",
				FormatUtils.getDisplayLocale());
		obj.put("start_ts", dateFormat.format(start));
		obj.put("end_ts", dateFormat.format(end));
		obj.put("weekday", weekday);
		return obj;
	}
	
	/**
	 * Checks if this object is identical to the specified WorkHour.
	 * @param wh the WorkHour to compare this object to
	 * @return true if it's the same, false otherwise
	 */
	public boolean equals(WorkHour wh) {
		return 			start.equals(wh.start)
				&& 		end.equals(wh.end)
				&& 		weekday == wh.weekday;
	}

	/* 
	 * Parcelable interface methods
	 */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(workHourId);
		dest.writeLong(start.getTime());
		dest.writeLong(end.getTime());
		dest.writeInt(weekday);
	}
	
	private void readFromParcel(Parcel in) {
		workHourId = in.readInt();
		start = new Date(in.readLong());
		end = new Date(in.readLong());
		weekday = in.readInt();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return new WorkHour(source);
		}

		@Override
		public WorkHour[] newArray(int size) {
			
			return new WorkHour[size];
		}
		
	};
	

}
