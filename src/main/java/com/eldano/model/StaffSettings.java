/*
 * Holds one staff member's booking rules as six plain fields and moves them between three forms:
 * the server's list of {name, value} entries read by the JSON constructor, the keyed object that
 * toJSON writes, and a Parcel. The no-argument constructor's defaults fill any setting the server
 * list leaves out. set copies every field from another instance in place, so a holder such as
 * Staff keeps its own object while taking new values. equals compares the same six fields.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * Appointment rules of one staff member. The trailing comments give the server setting name each
 * field comes from.
 */
public class StaffSettings implements Parcelable {

	public boolean showAvailabilitiesOnline;			//staff_show_availabilities
	public boolean enableOnlineBooking;					//staff_enable_online_booking
	public boolean acceptConcurrent;					//staff_accept_concurrent
	public boolean acceptOvertime;						//staff_accept_overtime
	/**
	 * The integer is stored and sent as it is; nothing in this class checks it against the number
	 * of choices.
	 */
	public int communicationPreference;					//staff_comm_preference (index of the choices)
	/**
	 * Also kept as sent, so a server value such as 0 stays 0.
	 */
	public int timeInterval;							//staff_time_interval (minutes)

	/**
	 * Default constructor
	 */
	public StaffSettings() {
		// These values apply to any setting the server's list omits.
		this.showAvailabilitiesOnline = true;
		this.enableOnlineBooking = true;
		this.acceptConcurrent = false;
		this.acceptOvertime = false;
		this.communicationPreference = 0;
		this.timeInterval = 15;
	}

	/**
	 * Reads the {name, value, enabled} entries of the "settings" array; a setting absent from it
	 * keeps its default, and unknown names are skipped.
	 */
	public StaffSettings(JSONObjectEx settings) throws JSONException {
		// this() runs first so every omitted setting keeps its default; for example, an array
		// holding only staff_time_interval with value 30 gives a 30-minute interval, and the other
		// five fields keep their defaults.
		this();

		// The null check follows this(), and it throws the same JSONException a malformed object
		// would, so callers handle one failure type.
		if (settings == null) {
			throw new JSONException("Can't provide an invalid JSON object as a staff setting.");
		}

		// A missing "settings" array throws, so the whole construction fails rather than falling
		// back to the defaults.
		JSONArrayEx jsonSettings = settings.getJSONArray("settings");
		for (int i = 0; i < jsonSettings.length(); i++) {
			// An entry without a name throws and ends the loop, and the partly filled object is
			// never returned.
			JSONObjectEx entry = jsonSettings.getJSONObject(i);
			String name = entry.getString("name");
			// Each match overwrites its field, so if a name appears twice, the later entry wins.
			if (name.equals("staff_show_availabilities")) {
				this.showAvailabilitiesOnline = entry.getBoolean("value");
			}
			else if (name.equals("staff_enable_online_booking")) {
				this.enableOnlineBooking = entry.getBoolean("value");
			}
			else if (name.equals("staff_accept_concurrent")) {
				this.acceptConcurrent = entry.getBoolean("value");
			}
			else if (name.equals("staff_accept_overtime")) {
				this.acceptOvertime = entry.getBoolean("value");
			}
			else if (name.equals("staff_comm_preference")) {
				this.communicationPreference = entry.getInt("value");
			}
			else if (name.equals("staff_time_interval")) {
				this.timeInterval = entry.getInt("value");
			}
		}
	}

	/**
	 * Parcelable constructor
	 */
	public StaffSettings(Parcel in) {
		// Reads in writeToParcel's order. Only 1 counts as true.
		this.showAvailabilitiesOnline = in.readInt() == 1;
		this.enableOnlineBooking = in.readInt() == 1;
		this.acceptConcurrent = in.readInt() == 1;
		this.acceptOvertime = in.readInt() == 1;
		this.communicationPreference = in.readInt();
		this.timeInterval = in.readInt();
	}

	/**
	 * Values are copied into this instance instead of replacing it, which is how Staff.clone gives
	 * its copy a separate settings object; a null argument throws NullPointerException.
	 */
	public void set(StaffSettings s) {
		this.showAvailabilitiesOnline = s.showAvailabilitiesOnline;
		this.enableOnlineBooking = s.enableOnlineBooking;
		this.acceptConcurrent = s.acceptConcurrent;
		this.acceptOvertime = s.acceptOvertime;
		this.communicationPreference = s.communicationPreference;
		this.timeInterval = s.timeInterval;
	}

	/**
	 * Overload, not an override of Object.equals.
	 */
	public boolean equals(StaffSettings s) {
		// A null argument gives false rather than throwing. Because this only overloads equals, a
		// call through an Object reference or a collection lookup still compares identity.
		return s != null &&
				this.showAvailabilitiesOnline == s.showAvailabilitiesOnline &&
				this.enableOnlineBooking == s.enableOnlineBooking &&
				this.acceptConcurrent == s.acceptConcurrent &&
				this.acceptOvertime == s.acceptOvertime &&
				this.communicationPreference == s.communicationPreference &&
				this.timeInterval == s.timeInterval;
	}

	/**
	 * Output is one object keyed by setting name, each {enabled, value}, unlike the list the
	 * constructor reads.
	 */
	public JSONObjectEx toJSON() throws JSONException {
		// Every entry is written with enabled set to true; only value differs from one call to the
		// next.
		JSONObjectEx obj = new JSONObjectEx();

		JSONObjectEx objAvail = new JSONObjectEx();
		objAvail.put("enabled", true);
		objAvail.put("value", this.showAvailabilitiesOnline);

		JSONObjectEx objBook = new JSONObjectEx();
		objBook.put("enabled", true);
		objBook.put("value", this.enableOnlineBooking);

		JSONObjectEx objConcurrent = new JSONObjectEx();
		objConcurrent.put("enabled", true);
		objConcurrent.put("value", this.acceptConcurrent);

		JSONObjectEx objOvertime = new JSONObjectEx();
		objOvertime.put("enabled", true);
		objOvertime.put("value", this.acceptOvertime);

		JSONObjectEx objComm = new JSONObjectEx();
		objComm.put("enabled", true);
		objComm.put("value", this.communicationPreference);

		JSONObjectEx objInterval = new JSONObjectEx();
		objInterval.put("enabled", true);
		objInterval.put("value", this.timeInterval);

		// These six keys are the same names the JSON constructor matches, so the two lists must
		// stay in step.
		obj.put("staff_show_availabilities", objAvail);
		obj.put("staff_enable_online_booking", objBook);
		obj.put("staff_accept_concurrent", objConcurrent);
		obj.put("staff_accept_overtime", objOvertime);
		obj.put("staff_comm_preference", objComm);
		obj.put("staff_time_interval", objInterval);

		return obj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as 1 or 0.
		dest.writeInt(this.showAvailabilitiesOnline ? 1 : 0);
		dest.writeInt(this.enableOnlineBooking ? 1 : 0);
		dest.writeInt(this.acceptConcurrent ? 1 : 0);
		dest.writeInt(this.acceptOvertime ? 1 : 0);
		// Both integers follow the four booleans, and the Parcel constructor reads them back in
		// this same position, so a new field must go in the same place in both methods.
		dest.writeInt(this.communicationPreference);
		dest.writeInt(this.timeInterval);
	}

	/**
	 * Staff.readFromParcel gets its StaffSettings through readParcelable, which looks up this
	 * field by name.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel in) {
			return new StaffSettings(in);
		}

		@Override
		public StaffSettings[] newArray(int size) {
			return new StaffSettings[size];
		}
	};
}
