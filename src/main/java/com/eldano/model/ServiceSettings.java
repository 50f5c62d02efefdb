/*
 * Holds the booking settings of a service, each a value paired with an enabled flag, and converts
 * them to and from server JSON, a Parcel and copies. Two of the booleans are stored inverted in
 * JSON: the app keeps true for show and enable, while the JSON value for those names means the
 * opposite, so both the JSON constructor and toJSON negate them. The JSON constructor reads an
 * array of name, value and enabled entries, while toJSON writes an object keyed by name.
 * contentIsEqual, equals and set all work on the same seven fields.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class ServiceSettings implements Parcelable {

    /**
     * Each field is paired with the flag declared right after it, which holds the enabled part of
     * the same JSON entry.
     */
    public boolean showAvailabilitiesOnline;			                //service_use_open_bn
    public boolean showAvailabilitiesOnlineEnabled;
    public boolean enableOnlineBooking;					                //service_disable_online_booking
    public boolean enableOnlineBookingEnabled;
    public int minBookingLimit;							                //limit_bookmin
    public boolean minBookingEnabled;
    public int maxBookingLimit;                                         //limit_bookmax
    public boolean maxBookingEnabled;
    public boolean enableMustDispatch;                                  //service_dispatch_appts
    public boolean enableMustDispatchEnabled;

    /**
     * Default constructor
     */
    public ServiceSettings() {
        InitDefaultValue();
    }

    /**
     * Expects an object with a settings array whose entries hold name, value and enabled. Defaults
     * are set first, so a setting missing from the array keeps its default, and entries with other
     * names are ignored.
     */
    public ServiceSettings(JSONObjectEx settings) throws JSONException {
        if (settings == null) {
            throw new JSONException("Can't provide an invalid JSON object as a service setting.");
        }

        this.InitDefaultValue();

        JSONArrayEx jsonSettings = settings.getJSONArray("settings");
        for (int i = 0; i < jsonSettings.length(); i++) {
            JSONObjectEx entry = jsonSettings.getJSONObject(i);
            String name = entry.getString("name");
            // A boolean value is negated, so true gives false. The catch handles a value that
            // cannot be read as a boolean by reading it as an int instead.
            if (name.equals("service_use_open_bn")) {
                //Java value match: {0=true, 1=false}
                try {
                    this.showAvailabilitiesOnline = !entry.getBoolean("value");
                    this.showAvailabilitiesOnlineEnabled = entry.getBoolean("enabled");
                }
                catch (Exception ex) {
                    this.showAvailabilitiesOnline = entry.getInt("value") == 0 ? true : false;
                    this.showAvailabilitiesOnlineEnabled = entry.getBoolean("enabled");
                }
            }
            else if (name.equals("service_disable_online_booking")) {
                //Java value match: {0=true, 1=false}
                try {
                    // This uses the same inversion: enableOnlineBooking is true when the disable
                    // value is false or 0.
                    this.enableOnlineBooking = !entry.getBoolean("value");
                    this.enableOnlineBookingEnabled = entry.getBoolean("enabled");
                }
                catch (Exception ex) {
                    this.enableOnlineBooking = entry.getInt("value") == 0 ? true : false;
                    this.enableOnlineBookingEnabled = entry.getBoolean("enabled");
                }
            }
            else if (name.equals("limit_bookmin")) {
                // Limits are read only as ints, with no fallback like the one used for the
                // booleans.
                this.minBookingLimit = entry.getInt("value");
                this.minBookingEnabled = entry.getBoolean("enabled");
            }
            else if (name.equals("limit_bookmax")) {
                this.maxBookingLimit = entry.getInt("value");
                this.maxBookingEnabled = entry.getBoolean("enabled");
            }
            else if (name.equals("service_dispatch_appts")) {
                // Unlike the two settings above, dispatch is not inverted: true or any non-zero
                // int gives true.
                try {
                    this.enableMustDispatch = entry.getBoolean("value");
                    this.enableMustDispatchEnabled = entry.getBoolean("enabled");
                }
                catch (Exception ex) {
                    this.enableMustDispatch = entry.getInt("value") != 0;
                    this.enableMustDispatchEnabled = entry.getBoolean("enabled");
                }
            }
        }
    }

    /**
     * Parcelable constructor
     */
    public ServiceSettings(Parcel in) {
        // Reads the ten fields as ints in the order writeToParcel writes them. Only 1 reads as
        // true, and any other number reads as false.
        this.showAvailabilitiesOnline = in.readInt() == 1;
        this.showAvailabilitiesOnlineEnabled = in.readInt() == 1;
        this.enableOnlineBooking = in.readInt() == 1;
        this.enableOnlineBookingEnabled = in.readInt() == 1;
        this.minBookingLimit = in.readInt();
        this.minBookingEnabled = in.readInt() == 1;
        this.maxBookingLimit = in.readInt();
        this.maxBookingEnabled = in.readInt() == 1;
        this.enableMustDispatch = in.readInt() == 1;
        this.enableMustDispatchEnabled = in.readInt() == 1;
    }

    /**
     * Sets the defaults: online display and booking on, both limits 0 and off, and dispatch off
     * but with its flag enabled. Called by the default and JSON constructors.
     */
    public void InitDefaultValue() {
        this.showAvailabilitiesOnline = true;
        this.showAvailabilitiesOnlineEnabled = true;
        this.enableOnlineBooking = true;
        this.enableOnlineBookingEnabled = true;
        this.minBookingLimit = 0;
        this.minBookingEnabled = false;
        this.maxBookingLimit = 0;
        this.maxBookingEnabled = false;
        this.enableMustDispatch = false;
        this.enableMustDispatchEnabled = true;
    }

    @Override
    public ServiceSettings clone() {
        // Starts from a default instance and then copies all ten fields, so nothing from the
        // defaults remains.
        ServiceSettings s = new ServiceSettings();

        s.showAvailabilitiesOnline = this.showAvailabilitiesOnline;
        s.showAvailabilitiesOnlineEnabled = this.showAvailabilitiesOnlineEnabled;
        s.enableOnlineBooking = this.enableOnlineBooking;
        s.enableOnlineBookingEnabled = this.enableOnlineBookingEnabled;

        s.minBookingLimit = this.minBookingLimit;
        s.minBookingEnabled = this.minBookingEnabled;
        s.maxBookingLimit = this.maxBookingLimit;
        s.maxBookingEnabled = this.maxBookingEnabled;
        s.enableMustDispatch = this.enableMustDispatch;
        s.enableMustDispatchEnabled = this.enableMustDispatchEnabled;

        return s;
    }

    public boolean contentIsEqual(Object otherObject) {
        // same instance?
        if (otherObject == null) {
            return false;
        } else if (otherObject == this) {
            return true;
        } else if (!(otherObject instanceof ServiceSettings)) {
            return false;
        }

        // test if all the data is equal
        ServiceSettings otherServiceSetting = (ServiceSettings) otherObject;

        // Compares seven fields: the three main booleans, both limits and their two enabled flags.
        // showAvailabilitiesOnlineEnabled, enableOnlineBookingEnabled and
        // enableMustDispatchEnabled do not affect the result.
        return  (this.showAvailabilitiesOnline == otherServiceSetting.showAvailabilitiesOnline) &&
                (this.enableOnlineBooking == otherServiceSetting.enableOnlineBooking) &&
                (this.minBookingLimit == otherServiceSetting.minBookingLimit) &&
                (this.minBookingEnabled == otherServiceSetting.minBookingEnabled) &&
                (this.maxBookingLimit == otherServiceSetting.maxBookingLimit) &&
                (this.maxBookingEnabled == otherServiceSetting.maxBookingEnabled) &&
                (this.enableMustDispatch == otherServiceSetting.enableMustDispatch);
    }

    /**
     * Copies the same seven fields that contentIsEqual compares and leaves
     * showAvailabilitiesOnlineEnabled, enableOnlineBookingEnabled and enableMustDispatchEnabled
     * unchanged. s must be non-null.
     */
    public void set(ServiceSettings s) {
        this.showAvailabilitiesOnline = s.showAvailabilitiesOnline;
        this.enableOnlineBooking = s.enableOnlineBooking;
        this.minBookingLimit = s.minBookingLimit;
        this.minBookingEnabled = s.minBookingEnabled;
        this.maxBookingLimit = s.maxBookingLimit;
        this.maxBookingEnabled = s.maxBookingEnabled;
        this.enableMustDispatch = s.enableMustDispatch;
    }

    /**
     * Check a service settings is equal to another one
     * */

    public boolean equals(ServiceSettings s)
    {
        // This overloads rather than overrides Object.equals, so calls through equals(Object),
        // such as those made by collections, do not reach it. It tests the same seven fields as
        // contentIsEqual and throws NullPointerException if s is null.
        return (showAvailabilitiesOnline == s.showAvailabilitiesOnline) &&
                (enableOnlineBooking == s.enableOnlineBooking) &&
                (minBookingEnabled == s.minBookingEnabled) &&
                (minBookingLimit == s.minBookingLimit) &&
                (maxBookingEnabled == s.maxBookingEnabled) &&
                (maxBookingLimit == s.maxBookingLimit) &&
                (enableMustDispatch == s.enableMustDispatch);
    }

    /**
     * Writes one object per setting under its name, each holding enabled and value, instead of the
     * settings array that the constructor reads. For example, showAvailabilitiesOnline true is
     * written with value false.
     */
    public JSONObjectEx toJSON() throws JSONException {
        JSONObjectEx obj = new JSONObjectEx();

        JSONObjectEx objAvail = new JSONObjectEx();
        objAvail.put("enabled", this.showAvailabilitiesOnlineEnabled);
        objAvail.put("value", !this.showAvailabilitiesOnline);

        JSONObjectEx objBook = new JSONObjectEx();
        objBook.put("enabled", this.enableOnlineBookingEnabled);
        objBook.put("value", !this.enableOnlineBooking);

        JSONObjectEx objMin = new JSONObjectEx();
        objMin.put("enabled", this.minBookingEnabled);
        // Limits are written as strings, so a limit of 30 becomes "30".
        objMin.put("value", Integer.toString(this.minBookingLimit));

        JSONObjectEx objMax = new JSONObjectEx();
        objMax.put("enabled", this.maxBookingEnabled);
        objMax.put("value", Integer.toString(this.maxBookingLimit));

        JSONObjectEx objDisp = new JSONObjectEx();
        objDisp.put("enabled", this.enableMustDispatchEnabled);
        // Dispatch keeps its value as it is, with no inversion.
        objDisp.put("value", this.enableMustDispatch);

        obj.put("service_use_open_bn", objAvail);
        obj.put("service_disable_online_booking", objBook);
        obj.put("limit_bookmin", objMin);
        obj.put("limit_bookmax", objMax);
        obj.put("service_dispatch_appts", objDisp);

        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes 1 or 0, and the order must match the Parcel constructor.
        dest.writeInt(this.showAvailabilitiesOnline ? 1 : 0);
        dest.writeInt(this.showAvailabilitiesOnlineEnabled ? 1 : 0);
        dest.writeInt(this.enableOnlineBooking ? 1 : 0);
        dest.writeInt(this.enableOnlineBookingEnabled ? 1 : 0);
        dest.writeInt(this.minBookingLimit);
        dest.writeInt(this.minBookingEnabled ? 1 : 0);
        dest.writeInt(this.maxBookingLimit);
        dest.writeInt(this.maxBookingEnabled ? 1 : 0);
        dest.writeInt(this.enableMustDispatch ? 1 : 0);
        dest.writeInt(this.enableMustDispatchEnabled ? 1 : 0);
    }

    /**
     * Used by Android, and by Service.readFromParcel through readParcelable, to rebuild settings
     * from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return new ServiceSettings(in);
        }

        @Override
        public ServiceSettings[] newArray(int size) {
            return new ServiceSettings[size];
        }
    };
}
