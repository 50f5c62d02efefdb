/*
 * Holds one bookable service as a mutable model that can be built from a server JSON object,
 * copied, compared and sent between Android components through a Parcel. The JSON constructor
 * fills the public fields but starts with fresh ServiceSettings and an empty staff list, so those
 * are filled later by other code. clone relies on merge, which copies everything except serviceId
 * and merchantId and gives the target its own settings copy and its own staff list. writeToParcel
 * and readFromParcel must keep the same field order. The Parcel constructor runs the default
 * constructor first so that the staff list exists before it is read into.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.ObjectUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class Service implements Parcelable {

    public int serviceId;
    public int merchantId;
    public int groupId;								// ID of the group into which this service is.
    public AccountStatus status;
    public int approvalMode;
    public String name;
    public String shortDesc;
    public String longDesc;
    public LocationType location;
    public String groupName;
    public String instructions;
    public float price;
    public int duration;
    public int spaceBefore;
    public int spaceAfter;
    public ServiceSettings settings;
    public int pictureId;
    public String imageRemoteUrl;

    /**
     * A new Service starts with DEFFAULT_DURATION. The duration bounds come in two units, and 480
     * minutes is the same limit as MAX_DURATION_HOUR 8.
     */
    public static final int DEFFAULT_DURATION = 60;
    public static final int MIN_DURATION_MINUTE = 15;
    public static final int MIN_DURATION_HOUR = 1;
    public static final int MAX_DURATION_MINUTE = 480; // 8 hours
    public static final int MAX_DURATION_HOUR = 8;
    public static final float MAX_PRICE = 10000;

    public static final String LOCATION_BUSINESS = "business";
    public static final String LOCATION_HOME = "home";

    /**
     * Default constructor
     */
    public Service() {
        // Every text field starts empty rather than null, and settings and the staff list are
        // created here, so later methods can dereference them without null checks.
        serviceId = -1;
        merchantId = -1;
        groupId = -1;
        status = AccountStatus.Offline;
        approvalMode = 0;
        name = "";
        shortDesc = "";
        longDesc = "";
        location = LocationType.Business;
        groupName = "";
        instructions = "";
        price = 0;
        duration = DEFFAULT_DURATION;
        spaceBefore = 0;
        spaceAfter = 0;
        settings = new ServiceSettings();
        pictureId = 0;
        imageRemoteUrl = "";

        listStaff = new ArrayList<Integer>();
    }

    /**
     * Builds a service from server JSON. Only service_id and a non-empty name are required; if
     * either check fails, a JSONException is thrown. merchantId is not read, so it keeps the Java
     * default 0 instead of the -1 set by the default constructor.
     */
    public Service(JSONObjectEx jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("Can't provide an invalid JSON object as a service.");
        }

        this.serviceId = jsonObject.getInt("service_id");
        // A missing group_id gives -1, the same as the default constructor.
        this.groupId = jsonObject.optInt("group_id", -1);
        int statusVal = jsonObject.optInt("status");
        this.status = AccountStatus.fromInteger(statusVal);
        this.approvalMode = jsonObject.optInt("approval_mode");

        this.name = jsonObject.optString("name");
        // Both the empty string and the text "null" count as no name, and either rejects the whole
        // object.
        if (this.name.equals("null") || this.name.isEmpty()) {
            throw new JSONException("Some data got corrupted somewhere; The service name can't be empty.");
        }

        this.shortDesc = jsonObject.optString("short_desc");
        // For the optional texts, the text "null" is turned into an empty string, so these fields
        // never hold that word.
        if (this.shortDesc.equals("null")) {
            this.shortDesc = "";
        }

        this.longDesc = jsonObject.optString("long_desc");
        if (this.longDesc.equals("null")) {
            this.longDesc = "";
        }

        String l = jsonObject.optString("location");
        this.location = LocationType.fromString(l);

        this.groupName = jsonObject.optString("group_name");
        if(this.groupName.equals("null")) {
            this.groupName = "";
        }

        this.instructions = jsonObject.optString("instructions");
        if (this.instructions.equals("null")) {
            this.instructions = "";
        }

        // The price is read as text and parsed, so "12.50" gives 12.5f and a missing key gives
        // 0.0f. Non-numeric text, including the text "null", throws JSONException.
        String p = jsonObject.optString("price", "0.0");
        try {
            this.price = Float.valueOf(p);
        } catch (NumberFormatException e) {
            throw new JSONException("Some data got corrupted somewhere; The service price is not a number.");
        }
        // Missing numeric fields fall back to 0, except pictureId, which falls back to -1.
        // Duration becomes 0 here, not DEFFAULT_DURATION.
        this.duration = jsonObject.optInt("duration", 0);
        this.spaceBefore = jsonObject.optInt("spacing_before", 0);
        this.spaceAfter = jsonObject.optInt("spacing_after", 0);
        this.pictureId = jsonObject.optInt("picprofile_id", -1);
        this.imageRemoteUrl = jsonObject.optString("img_url", "");

        // Settings are not part of the service JSON
        this.settings = new ServiceSettings();

        // The list starts empty, so hasLoadedStaff stays false until IDs are added through
        // getStaff.
        this.listStaff = new ArrayList<Integer>();
    }

    /**
     * Parcelable constructor
     */
    public Service(Parcel in) {
        // The default constructor runs first so that listStaff exists, because readFromParcel only
        // appends to it.
        this();
        readFromParcel(in);
    }

    @Override
    public Service clone() {
        // merge copies neither serviceId nor merchantId, so they are set here first.
        Service s = new Service();
        s.serviceId = this.serviceId;
        s.merchantId = this.merchantId;

        s.merge(this);
        return s;
    }

    /**
     * Compares every field, including the settings through ServiceSettings.contentIsEqual and the
     * staff IDs through ObjectUtils.arrayListEquals. Price is compared with ==, so 12.5f equals
     * only exactly 12.5f. settings must be non-null on this object.
     */
    public boolean contentIsEqual(Object otherObject) {
        // same instance?
        if (otherObject == null) {
            return false;
        } else if (otherObject == this) {
            return true;
        } else if (!(otherObject instanceof Service)) {
            return false;
        }

        // test if all the data is equal
        Service otherService = (Service) otherObject;
        return this.serviceId == otherService.serviceId && this.merchantId == otherService.merchantId && this.groupId == otherService.groupId &&
                ObjectUtils.objectEquals(this.status, otherService.status) && this.approvalMode == otherService.approvalMode &&
                ObjectUtils.objectEquals(this.name, otherService.name) && ObjectUtils.objectEquals(this.shortDesc, otherService.shortDesc) &&
                ObjectUtils.objectEquals(this.longDesc, otherService.longDesc) && ObjectUtils.objectEquals(this.location, otherService.location) &&
                ObjectUtils.objectEquals(this.groupName, otherService.groupName) && ObjectUtils.objectEquals(this.instructions, otherService.instructions) &&
                this.price == otherService.price && this.duration == otherService.duration &&
                this.spaceBefore == otherService.spaceBefore && this.spaceAfter == otherService.spaceAfter && this.settings.contentIsEqual(otherService.settings) &&
                this.pictureId == otherService.pictureId && ObjectUtils.objectEquals(this.imageRemoteUrl, otherService.imageRemoteUrl) &&
                ObjectUtils.arrayListEquals(this.listStaff, otherService.listStaff);
    }

    /**
     * Merges the other service properties into this service
     * @param s
     */
    public void merge(Service s) {
        // Merging a service into itself is skipped. Without this check, the staff list would be
        // cleared before being copied from itself, and every ID would be lost.
        if (this == s) {
            return;
        }

        // serviceId and merchantId are left unchanged, so the target keeps its own IDs.
        this.groupId = s.groupId;
        this.status = s.status;
        this.approvalMode = s.approvalMode;
        this.name = s.name;
        this.shortDesc = s.shortDesc;
        this.longDesc = s.longDesc;
        this.location = s.location;
        this.groupName = s.groupName;
        this.instructions = s.instructions;
        this.price = s.price;
        this.duration = s.duration;
        this.spaceBefore = s.spaceBefore;
        this.spaceAfter = s.spaceAfter;
        // Settings are cloned, or replaced by defaults when the source has none, so the two
        // services never share one ServiceSettings instance.
        if (null != s.settings) {
            this.settings = s.settings.clone();
        }
        else {
            this.settings = new ServiceSettings();
        }
        this.pictureId = s.pictureId;
        this.imageRemoteUrl = s.imageRemoteUrl;

        // Both branches clear first. The staff IDs end up copied into this object's own list, so
        // later changes to either list do not affect the other.
        if (s.listStaff.isEmpty()) {
            this.listStaff.clear();
        }
        else {
            this.listStaff.clear();
            this.listStaff.addAll(s.listStaff);
        }
    }

    /**
     * Returns if there is an uploaded picture for this service.
     **/
    public boolean hasPicture() {
        // pictureId is 0 after the default constructor and -1 after JSON without picprofile_id;
        // both count as no picture.
        return this.pictureId > 0;
    }

    /**
     * Returns true once at least one staff ID is in the list; an empty list counts as not loaded.
     */
    public boolean hasLoadedStaff() {
        return this.listStaff.size() > 0;
    }
    private ArrayList<Integer> listStaff;

    /**
     * Returns the live list, not a copy, so callers fill or change this service's staff directly.
     */
    public ArrayList<Integer> getStaff() {
        return this.listStaff;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any change to one must be made to the
     * other. The staff IDs come last, as a count followed by that many ints.
     */
    private void readFromParcel(Parcel in) {
        this.serviceId = in.readInt();
        this.merchantId = in.readInt();
        this.groupId = in.readInt();
        this.status = AccountStatus.fromInteger(in.readInt());
        this.approvalMode = in.readInt();
        this.name = in.readString();
        this.shortDesc = in.readString();
        this.longDesc = in.readString();
        this.location = LocationType.fromInteger(in.readInt());
        this.groupName = in.readString();
        this.instructions = in.readString();
        this.price = in.readFloat();
        this.duration = in.readInt();
        this.spaceBefore = in.readInt();
        this.spaceAfter = in.readInt();
        this.settings = in.readParcelable(ServiceSettings.class.getClassLoader());
        this.pictureId = in.readInt();
        this.imageRemoteUrl = in.readString();

        // For example, a count of 2 followed by 4 and 9 appends 4 and 9 to the list.
        int listStaffSize = in.readInt();
        for(int i = 0; i < listStaffSize; i++) {
            listStaff.add(in.readInt());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceId);
        dest.writeInt(merchantId);
        dest.writeInt(groupId);
        // status and location are stored as their integer values, so neither may be null here.
        dest.writeInt(status.getValue());
        dest.writeInt(approvalMode);
        dest.writeString(name);
        dest.writeString(shortDesc);
        dest.writeString(longDesc);
        dest.writeInt(location.getValue());
        dest.writeString(groupName);
        dest.writeString(instructions);
        dest.writeFloat(price);
        dest.writeInt(duration);
        dest.writeInt(spaceBefore);
        dest.writeInt(spaceAfter);
        dest.writeParcelable(settings, flags);
        dest.writeInt(pictureId);
        dest.writeString(imageRemoteUrl);

        // For example, the staff list [4, 9] is written as 2, 4, 9.
        dest.writeInt(listStaff.size());
        for (int i = 0; i < listStaff.size(); i++)
        {
            dest.writeInt(listStaff.get(i));
        }
    }

    /**
     * Lets Android rebuild a Service from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * Overwrites only serviceId, name, duration and price with the appointment's values, taking
     * durationTotal as the duration. All other fields keep what they had.
     */
    public void fromAppointmentData(Appointment currentAppointment) {

        this.serviceId = currentAppointment.serviceId;
        this.name = currentAppointment.serviceName;
        this.duration = currentAppointment.durationTotal;
        this.price = currentAppointment.price;
    }

}
