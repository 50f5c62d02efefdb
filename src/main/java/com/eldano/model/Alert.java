/*
 * Holds one alert with its service, client and appointment details, built from defaults, from a
 * JSON object or from a Parcel. The JSON constructor maps numeric codes through the enums'
 * fromInteger lookups. Depending on the alert type, it fills either the start and end dates or a
 * sorted list of requested ranges. writeToParcel and readFromParcel must keep the same field
 * order, and merge copies every field except alertId, which clone sets on its own.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class Alert implements Parcelable {
	// Members
	private static final String TAG = "Alert";
	/**
	 * Rebuilds an Alert through the Parcel constructor, which starts from defaults and then reads
	 * the fields in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new Alert(source);
		}
		
		@Override
		public Alert[] newArray(int size) {
			return new Alert[size];
		}
	};
	public int alertId;
	public AlertType type;
	public AlertStatus status;
	public String subject;
	public String message;
	public Date postedDate;
	public Date remindDate;
	public String serviceName;
	public String serviceGroupName;
	public String serviceImageRemoteUrl;
	public LocationType serviceLocation;
	public String clientFirstName;
	public String clientLastName;
	public String clientPhone;
	public String clientCity;
	public String clientImageRemoteUrl;
	public int appointmentId;
	public AppointmentStatus appointmentStatus;
	public Date appointmentStart;
	public Date appointmentEnd;
	public int appointmentTotalDuration;
	public float appointmentPrice;
	public ArrayList<DateUtils.DateRange> appointmentRange;
	
	// Constructors
	public Alert() {
		// Initialize members
		alertId = 0;
		// These defaults serve new alerts and are also the starting state for the Parcel
		// constructor and for clone.
		type = AlertType.Appointment;
		status = AlertStatus.Ignore;
		
		subject = "";
		message = "";
		postedDate = new Date();
		remindDate = new Date();
		
		serviceName = "";
		serviceGroupName = "";
		serviceImageRemoteUrl = "";
		serviceLocation = LocationType.Business;
		
		clientFirstName = "";
		clientLastName = "";
		clientPhone = "";
		clientCity = "";
		clientImageRemoteUrl = "";
		
		appointmentId = 0;
		appointmentStatus = AppointmentStatus.Deleted;
		appointmentStart = new Date();
		appointmentEnd = new Date();
		appointmentTotalDuration = 0;
		appointmentPrice = 0.0f;
		appointmentRange = new ArrayList<DateUtils.DateRange>();
	}
	
	public Alert(JSONObjectEx jsonObject) throws JSONException {
		// Operation attributes
		String location;
		
		// Make sure JSON object is valid
		if (jsonObject == null) throw new JSONException("Can't provide an invalid JSON object as an alert.");
		
		// Initialize members
		alertId = jsonObject.getInt("alert_id");
		// AlertType.fromInteger throws IllegalArgumentException for codes outside 1..3, so an
		// unknown alert_type aborts construction with an exception that is not a JSONException.
		type = AlertType.fromInteger(jsonObject.getInt("alert_type"));
		status = AlertStatus.fromInteger(jsonObject.getInt("status"));
		
		subject = jsonObject.getString("subject");
		message = jsonObject.getString("msg");
		postedDate = jsonObject.getDate("posted_ts");
		remindDate = jsonObject.getDate("remind_ts");
		
		serviceName = jsonObject.getString("service_name");
		serviceGroupName = jsonObject.getString("service_group_name");
		
		// A JSON null URL becomes an empty string, which hasServiceImage() reads as no image.
		if (jsonObject.isNull("service_img_url")) serviceImageRemoteUrl = "";
		else serviceImageRemoteUrl = jsonObject.optString("service_img_url", "");
		
		location = jsonObject.optString("service_location");
		serviceLocation = LocationType.fromString(location);
		
		clientFirstName = jsonObject.getString("client_firstname");
		clientLastName = jsonObject.getString("client_lastname");
		
		clientPhone = jsonObject.getString("client_phone");
		clientPhone = FormatUtils.phoneNumberFromInternalFormat(clientPhone);
		
		clientCity = jsonObject.getString("client_city");
		
		if (jsonObject.isNull("cust_img_url")) clientImageRemoteUrl = "";
		else clientImageRemoteUrl = jsonObject.optString("cust_img_url", "");
		
		appointmentId = jsonObject.getInt("appt_id");
		appointmentStatus = AppointmentStatus.fromInteger(jsonObject.getInt("appt_status"));
		appointmentTotalDuration = jsonObject.getInt("tot_duration");
		appointmentPrice = (float) jsonObject.getDouble("price");
		
		// The dates and the range list get fresh defaults first, so whichever group the switch
		// below leaves untouched still holds a non-null value.
		appointmentStart = new Date();
		appointmentEnd = new Date();
		appointmentRange = new ArrayList<DateUtils.DateRange>();
		
		// Check alert type
		switch (type) {
		// Appointment alerts carry a single slot in dstart and dend, while OpenBooking and
		// Dispatch alerts carry a requested_ranges array instead; the other group of fields keeps
		// its defaults.
		case Appointment:
			appointmentStart = jsonObject.getDate("dstart");
			appointmentEnd = jsonObject.getDate("dend");
			break;
		case OpenBooking:
		case Dispatch:
			JSONArrayEx jsonRanges = jsonObject.getJSONArray("requested_ranges");
			JSONObjectEx jsonRange;
			DateUtils.DateRange range;
			for (int i = 0; i < jsonRanges.length(); i++) {
				jsonRange = jsonRanges.getJSONObject(i);
				range = new DateUtils.DateRange(jsonRange);
				appointmentRange.add(range);
			}
			// Sort range list
			Collections.sort(appointmentRange, new Comparator<DateUtils.DateRange>() {
				// Implements the compare() method
				@Override
				public int compare(DateUtils.DateRange lhs, DateUtils.DateRange rhs) {
					return lhs.start.compareTo(rhs.start);
				}
			});
			break;
		default:
			break;
		}
	}
	
	public Alert(Parcel source) {
		this();
		readFromParcel(source);
	}
	
	// Methods
	@Override
	public Alert clone() {
		// alertId is set here because merge skips it.
		Alert a = new Alert();
		a.alertId = alertId;
		a.merge(this);
		return a;
	}
	
	/**
	 * An empty string marks a missing image, which is what both constructors store for null or
	 * absent URLs.
	 */
	public boolean hasServiceImage() {
		return !serviceImageRemoteUrl.isEmpty();
	}
	
	public boolean hasClientImage() {
		return !clientImageRemoteUrl.isEmpty();
	}
	
	/**
	 * Overwrites every field except alertId with the values of a. Date and String references are
	 * shared, and only the range list is rebuilt, as a new list holding the same range objects.
	 */
	public void merge(Alert a) {
		status = a.status;
		type = a.type;
		
		subject = a.subject;
		message = a.message;
		postedDate = a.postedDate;
		remindDate = a.remindDate;
		
		serviceName = a.serviceName;
		serviceGroupName = a.serviceGroupName;
		serviceImageRemoteUrl = a.serviceImageRemoteUrl;
		serviceLocation = a.serviceLocation;
		
		clientFirstName = a.clientFirstName;
		clientLastName = a.clientLastName;
		clientPhone = a.clientPhone;
		clientCity = a.clientCity;
		clientImageRemoteUrl = a.clientImageRemoteUrl;
		
		appointmentId = a.appointmentId;
		appointmentStatus = a.appointmentStatus;
		appointmentStart = a.appointmentStart;
		appointmentEnd = a.appointmentEnd;
		appointmentTotalDuration = a.appointmentTotalDuration;
		appointmentPrice = a.appointmentPrice;
		appointmentRange = new ArrayList<DateUtils.DateRange>(a.appointmentRange);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The order here is the wire format that readFromParcel reads back step for step. Enums travel
	 * as their integer values and dates as epoch milliseconds.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(alertId);
		dest.writeInt(type.getValue());
		dest.writeInt(status.getValue());
		
		dest.writeString(subject);
		dest.writeString(message);
		dest.writeLong(postedDate.getTime());
		dest.writeLong(remindDate.getTime());
		
		dest.writeString(serviceName);
		dest.writeString(serviceGroupName);
		dest.writeString(serviceImageRemoteUrl);
		dest.writeInt(serviceLocation.getValue());
		
		dest.writeString(clientFirstName);
		dest.writeString(clientLastName);
		dest.writeString(clientPhone);
		dest.writeString(clientCity);
		dest.writeString(clientImageRemoteUrl);
		
		dest.writeInt(appointmentId);
		dest.writeInt(appointmentStatus.getValue());
		dest.writeLong(appointmentStart.getTime());
		dest.writeLong(appointmentEnd.getTime());
		dest.writeInt(appointmentTotalDuration);
		dest.writeFloat(appointmentPrice);
		// The size is always written, but the list only when it is non-empty, so the reader knows
		// whether a typed list follows.
		dest.writeInt(appointmentRange.size());
		if (appointmentRange.size() > 0) dest.writeTypedList(appointmentRange);
	}
	
	private void readFromParcel(Parcel in) {
		alertId = in.readInt();
		// Each fromInteger call throws IllegalArgumentException if the parcel holds a code outside
		// that enum's range.
		type = AlertType.fromInteger(in.readInt());
		status = AlertStatus.fromInteger(in.readInt());
		
		subject = in.readString();
		message = in.readString();
		postedDate = new Date(in.readLong());
		remindDate = new Date(in.readLong());
		
		serviceName = in.readString();
		serviceGroupName = in.readString();
		serviceImageRemoteUrl = in.readString();
		serviceLocation = LocationType.fromInteger(in.readInt());
		
		clientFirstName = in.readString();
		clientLastName = in.readString();
		clientPhone = in.readString();
		clientCity = in.readString();
		clientImageRemoteUrl = in.readString();
		
		appointmentId = in.readInt();
		appointmentStatus = AppointmentStatus.fromInteger(in.readInt());
		appointmentStart = new Date(in.readLong());
		appointmentEnd = new Date(in.readLong());
		appointmentTotalDuration = in.readInt();
		appointmentPrice = in.readFloat();
		
		// Read requested ranges
		int listSize = in.readInt();
		// readTypedList runs only when the writer reported a non-empty list, which keeps the read
		// position aligned with writeToParcel; a zero count leaves a fresh empty list.
		if (listSize > 0) in.readTypedList(appointmentRange, DateUtils.DateRange.CREATOR);
		else appointmentRange = new ArrayList<DateUtils.DateRange>();
	}
	
	// Accessors
	public AlertType getType() {
		return AlertType.Appointment;
	}
}
