/*
 * Holds the alert update interval and the logging, sound and vibration switches. The values are
 * read from a JSON "data" array of named entries or from a Parcel, and written back as a JSON
 * object keyed by setting name. clone, set and equals copy or compare all four fields.
 * writeToParcel and the Parcel constructor share a four-int order in which booleans are stored as
 * 1 or 0.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class ApplicationSetting implements Parcelable {
	public int alertUpdateFrequency;
	public boolean isAutoLogging;
	public boolean isSoundEnabled;
	public boolean isVibrationEnabled;
	
	// Parcel creator
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new ApplicationSetting(source);
		}
		
		@Override
		public ApplicationSetting[] newArray(int size) {
			return new ApplicationSetting[size];
		}
	};
	
	// Constructors
	public ApplicationSetting() {
		// These defaults apply to this constructor, to clone() and to the JSON constructor, not to
		// the Parcel constructor.
		alertUpdateFrequency = 5;
		isAutoLogging = true;
		isSoundEnabled = true;
		isVibrationEnabled = true;
	}
	
	/**
	 * Settings absent from the "data" array keep the defaults of the no-argument constructor.
	 */
	public ApplicationSetting(JSONObjectEx settings) throws JSONException {
		this();
		// A null settings object is rejected with a JSONException, the same type that is thrown
		// for malformed content.
		if (settings == null) throw new JSONException("Can't provide an invalid JSON object as a service setting.");
		
		JSONArrayEx jsonData;
		JSONObjectEx data;
		String settingName;
		
		jsonData = settings.getJSONArray("data");
		for (int i = 0; i < jsonData.length(); i++) {
			// Each element is cast directly to JSONObjectEx, so an entry of any other type throws
			// ClassCastException.
			data = (JSONObjectEx) jsonData.get(i);
			settingName = data.getString("name");
			// Names are matched exactly; unknown names are ignored, and a name that appears twice
			// keeps its last value. The interval comes from "value", the switches from "enabled".
			if (settingName.equals("app_alert_update_interval")) alertUpdateFrequency = data.getInt("value");
			else if (settingName.equals("send_log_option")) isAutoLogging = data.getBoolean("enabled");
			else if (settingName.equals("app_alert_enable_notification_sound")) isSoundEnabled = data.getBoolean("enabled");
			else if (settingName.equals("app_alert_enable_notification_vibration")) isVibrationEnabled = data.getBoolean("enabled");
		}
	}
	
	public ApplicationSetting(Parcel source) {
		alertUpdateFrequency = source.readInt();
		// Any stored int other than 1 reads as false, matching the 1/0 encoding in writeToParcel.
		isAutoLogging = (source.readInt() == 1)? true : false;
		isSoundEnabled = (source.readInt() == 1)? true : false;
		isVibrationEnabled = (source.readInt() == 1)? true : false;
	}
	
	// Methods
	@Override
	public ApplicationSetting clone() {
		// The copy starts from the defaults and then takes all four fields, so later changes to
		// either object do not affect the other.
		ApplicationSetting s = new ApplicationSetting();
		s.alertUpdateFrequency = alertUpdateFrequency;
		s.isAutoLogging = isAutoLogging;
		s.isSoundEnabled = isSoundEnabled;
		s.isVibrationEnabled = isVibrationEnabled;
		return s;
	}
	
	public void set(ApplicationSetting s) {
		alertUpdateFrequency = s.alertUpdateFrequency;
		isAutoLogging = s.isAutoLogging;
		isSoundEnabled = s.isSoundEnabled;
		isVibrationEnabled = s.isVibrationEnabled;
	}
	
	/**
	 * Compares all four fields. This overload takes an ApplicationSetting, so calls typed as
	 * Object still go to Object.equals.
	 */
	public boolean equals(ApplicationSetting s) {
		return ((alertUpdateFrequency == s.alertUpdateFrequency) &&
			    (isAutoLogging == s.isAutoLogging) &&
			    (isSoundEnabled == s.isSoundEnabled) &&
			    (isVibrationEnabled == s.isVibrationEnabled));
	}
	
	/**
	 * Builds one entry per setting name, each holding an "enabled" flag. The interval entry is
	 * always enabled and carries its value as a decimal string, so 5 becomes "5".
	 */
	public JSONObjectEx toJSON() throws JSONException {
		JSONObjectEx obj;
		JSONObjectEx objFrequency;
		JSONObjectEx objLog;
		JSONObjectEx objSound;
		JSONObjectEx objVibration;
		
		obj = new JSONObjectEx();
		
		objFrequency = new JSONObjectEx();
		objFrequency.put("enabled", true);
		objFrequency.put("value", Integer.toString(alertUpdateFrequency));
		
		objLog = new JSONObjectEx();
		objLog.put("enabled", isAutoLogging);
		
		objSound = new JSONObjectEx();
		objSound.put("enabled", isSoundEnabled);
		
		objVibration = new JSONObjectEx();
		objVibration.put("enabled", isVibrationEnabled);
		
		obj.put("app_alert_update_interval", objFrequency);
		obj.put("send_log_option", objLog);
		obj.put("app_alert_enable_notification_sound", objSound);
		obj.put("app_alert_enable_notification_vibration", objVibration);
		
		return obj;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(alertUpdateFrequency);
		dest.writeInt(isAutoLogging ? 1 : 0);
		dest.writeInt(isSoundEnabled ? 1 : 0);
		dest.writeInt(isVibrationEnabled ? 1 : 0);
	}
}
