/*
 * Holds a business's booking settings and moves them between server JSON, Parcels and copies. The
 * JSON constructor reads an array of named entries, while toJSON writes a keyed object of
 * {enabled, value} entries, so the input and output shapes differ. writeToParcel and the Parcel
 * constructor must keep the same field order, and set and clone copy every field by value.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class BusinessSettings implements Parcelable {

    public int reminderTime;
    public int approvalMode;
    public int approvalDelay;
    public int minBookingLimit;
    public boolean minBookingEnabled;
    public int maxBookingLimit;
    public boolean maxBookingEnabled;
    public boolean showOpenHours;
    public boolean bookingIsEnabled;

    /**
     * Used for new objects and for any setting missing from the server JSON: reminder time and
     * approval delay 10, approval mode 2, both limits off at 0, hours shown, booking enabled.
     */
    public BusinessSettings() {
        reminderTime = 10;
        approvalMode = 2;
        approvalDelay = 10;
        minBookingLimit = 0;
        minBookingEnabled = false;
        maxBookingLimit = 0;
        maxBookingEnabled = false;
        showOpenHours = true;
        bookingIsEnabled = true;
    }

    public BusinessSettings(JSONObjectEx settings) throws JSONException {
        // Defaults are applied first, so any setting absent from the array keeps its default
        // value.
        this();
        if (settings == null)
            throw new JSONException("Can't provide an invalid JSON object as a service setting.");

        JSONArrayEx jsonSettings = settings.getJSONArray("settings");
        // Entries with unknown names are skipped, and when a name repeats, the later entry wins.
        for (int i = 0; i < jsonSettings.length(); i++) {
            JSONObjectEx entry = jsonSettings.getJSONObject(i);
            String name = entry.getString("name");
            if (name.equals("merch_set_reminder_time"))
                reminderTime = entry.getInt("value");
            else if (name.equals("merch_set_approval_mode"))
                approvalMode = entry.getInt("value");
            else if (name.equals("merch_set_approval_delay"))
                approvalDelay = entry.getInt("value");
            else if (name.equals("merch_set_limit_bookmin")) {
                // A limit entry needs both value and enabled; if either is missing, getInt or
                // getBoolean throws and construction fails.
                minBookingLimit = entry.getInt("value");
                minBookingEnabled = entry.getBoolean("enabled");
            }
            else if (name.equals("merch_set_limit_bookmax")) {
                maxBookingLimit = entry.getInt("value");
                maxBookingEnabled = entry.getBoolean("enabled");
            }
            else if (name.equals("biz_show_biz_hours")) {
                // The value may be a boolean or a number. When it can't be read as a boolean it is
                // read as an int, and only 1 counts as shown.
                try {
                    showOpenHours = entry.getBoolean("value");
                }
                catch (Exception e) { showOpenHours = (entry.getInt("value") == 1); }
            }
            else if (name.equals("biz_disable_online_booking")) {
                // The server flag disables booking, so it is inverted: boolean false or int 0
                // leaves booking enabled. For example, value true or 1 gives bookingIsEnabled
                // false.
                try {
                    bookingIsEnabled = !entry.getBoolean("value");
                }
                catch (Exception e) { bookingIsEnabled = (entry.getInt("value") == 0); }
            }
        }
    }

    /**
     * Reads in writeToParcel's order. Booleans arrive as 1 or 0, and any other int reads as false.
     */
    public BusinessSettings(Parcel in) {
        reminderTime = in.readInt();
        approvalMode = in.readInt();
        approvalDelay = in.readInt();
        minBookingLimit = in.readInt();
        minBookingEnabled = (in.readInt() == 1);
        maxBookingLimit = in.readInt();
        maxBookingEnabled = (in.readInt() == 1);
        showOpenHours = (in.readInt() == 1);
        bookingIsEnabled = (in.readInt() == 1);
    }

    /**
     * Starts from the defaults and then overwrites every field; all fields are primitives, so the
     * copy shares no state.
     */
    public BusinessSettings clone() {
        BusinessSettings s = new BusinessSettings();
        s.reminderTime = reminderTime;
        s.approvalMode = approvalMode;
        s.approvalDelay = approvalDelay;
        s.minBookingLimit = minBookingLimit;
        s.minBookingEnabled = minBookingEnabled;
        s.maxBookingLimit = maxBookingLimit;
        s.maxBookingEnabled = maxBookingEnabled;
        s.showOpenHours = showOpenHours;
        s.bookingIsEnabled = bookingIsEnabled;
        return s;
    }

    public void set(BusinessSettings s) {
        reminderTime = s.reminderTime;
        approvalMode = s.approvalMode;
        approvalDelay = s.approvalDelay;
        minBookingLimit = s.minBookingLimit;
        minBookingEnabled = s.minBookingEnabled;
        maxBookingLimit = s.maxBookingLimit;
        maxBookingEnabled = s.maxBookingEnabled;
        showOpenHours = s.showOpenHours;
        bookingIsEnabled = s.bookingIsEnabled;
    }

    /**
     * This overload takes BusinessSettings, not Object. It returns false for null and otherwise
     * compares every field.
     */
    public boolean equals(BusinessSettings s) {
        return s != null &&
                reminderTime == s.reminderTime &&
                approvalMode == s.approvalMode &&
                approvalDelay == s.approvalDelay &&
                minBookingEnabled == s.minBookingEnabled &&
                minBookingLimit == s.minBookingLimit &&
                maxBookingEnabled == s.maxBookingEnabled &&
                maxBookingLimit == s.maxBookingLimit &&
                showOpenHours == s.showOpenHours &&
                bookingIsEnabled == s.bookingIsEnabled;
    }

    /**
     * The min and max limits are written as strings while other values keep their types; for
     * example, minBookingLimit 5 becomes "5".
     */
    public JSONObjectEx toJSON() throws JSONException {
        JSONObjectEx obj = new JSONObjectEx();
        JSONObjectEx objReminder = new JSONObjectEx();
        objReminder.put("enabled", true);
        objReminder.put("value", reminderTime);

        JSONObjectEx objMode = new JSONObjectEx();
        objMode.put("enabled", true);
        objMode.put("value", approvalMode);

        JSONObjectEx objDelay = new JSONObjectEx();
        objDelay.put("enabled", true);
        objDelay.put("value", approvalDelay);

        JSONObjectEx objMin = new JSONObjectEx();
        objMin.put("enabled", minBookingEnabled);
        objMin.put("value", Integer.toString(minBookingLimit));

        JSONObjectEx objMax = new JSONObjectEx();
        objMax.put("enabled", maxBookingEnabled);
        objMax.put("value", Integer.toString(maxBookingLimit));

        JSONObjectEx objOpenHours = new JSONObjectEx();
        objOpenHours.put("enabled", true);
        objOpenHours.put("value", showOpenHours);

        JSONObjectEx objDisableBooking = new JSONObjectEx();
        // This entry is written with enabled false, and its value carries the inverted booking
        // flag, so bookingIsEnabled true writes value false.
        objDisableBooking.put("enabled", false);
        objDisableBooking.put("value", !bookingIsEnabled);

        obj.put("merch_set_reminder_time", objReminder);
        obj.put("merch_set_approval_mode", objMode);
        obj.put("merch_set_approval_delay", objDelay);
        obj.put("merch_set_limit_bookmin", objMin);
        obj.put("merch_set_limit_bookmax", objMax);
        obj.put("biz_show_biz_hours", objOpenHours);
        obj.put("biz_disable_online_booking", objDisableBooking);

        return obj;
    }

    // Parcelable interface
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly, because values are read back by
        // position.
        dest.writeInt(reminderTime);
        dest.writeInt(approvalMode);
        dest.writeInt(approvalDelay);
        dest.writeInt(minBookingLimit);
        dest.writeInt(minBookingEnabled ? 1: 0);
        dest.writeInt(maxBookingLimit);
        dest.writeInt(maxBookingEnabled ? 1: 0);
        dest.writeInt(showOpenHours ? 1: 0);
        dest.writeInt(bookingIsEnabled ? 1: 0);
    }

    /**
     * Android uses this to rebuild BusinessSettings objects and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public BusinessSettings createFromParcel(Parcel in) {
            return new BusinessSettings(in);
        }

        public BusinessSettings[] newArray(int size) {
            return new BusinessSettings[size];
        }
    };
}
