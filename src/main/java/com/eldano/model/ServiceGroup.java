/*
 * Holds one group of services with its name, description, service count and picture. A group is
 * built from server JSON or a Parcel and is copied or compared field by field. clone and merge
 * copy all six fields, and the Parcel methods write and read them in the same order.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.ObjectUtils;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class ServiceGroup implements Parcelable {

    public int groupId;
    public String name;
    public String shortDesc;
    public int serviceCount;
    public int pictureId;
    public String imageRemoteUrl;

    /**
     * Default constructor
     */
    public ServiceGroup() {
        groupId = -1;
        name = "";
        shortDesc = "";
        serviceCount = 0;
        pictureId = -1;
        imageRemoteUrl = "";
    }

    /**
     * group_id and a non-empty name are required; the empty string and the text "null" both count
     * as no name. Anything else that is missing falls back to a default, with picprofile_id giving
     * 0 here while the default constructor uses -1.
     */
    public ServiceGroup(JSONObjectEx jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("Can't provide an invalid JSON object as a service group.");
        }

        this.groupId = jsonObject.getInt("group_id");

        this.name = jsonObject.optString("name");
        if (this.name.equals("null") || this.name.isEmpty()) {
            throw new JSONException("Some data got corrupted somewhere; The service name can't be empty.");
        }

        this.shortDesc = jsonObject.optString("short_desc");
        if (this.shortDesc.equals("null")) {
            this.shortDesc = "";
        }

        // nb_services gives the service count, which is 0 when the key is absent.
        this.serviceCount = jsonObject.optInt("nb_services");
        this.pictureId = jsonObject.optInt("picprofile_id");
        this.imageRemoteUrl = jsonObject.optString("img_url", "");
    }

    /**
     * Parcelable constructor
     */
    public ServiceGroup(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public ServiceGroup clone() {
        // merge also copies groupId, so setting it here first gives the same result.
        ServiceGroup s = new ServiceGroup();
        s.groupId = this.groupId;

        s.merge(this);
        return s;
    }

    /**
     * Compares all six fields, with the strings compared through ObjectUtils.objectEquals.
     */
    public boolean contentIsEqual(Object otherObject) {
        // same instance?
        if (otherObject == null) {
            return false;
        } else if (otherObject == this) {
            return true;
        } else if (!(otherObject instanceof ServiceGroup)) {
            return false;
        }

        // test if all the data is equal
        ServiceGroup otherServiceGroup = (ServiceGroup) otherObject;
        return this.groupId == otherServiceGroup.groupId &&
                ObjectUtils.objectEquals(this.name, otherServiceGroup.name) &&
                ObjectUtils.objectEquals(this.shortDesc, otherServiceGroup.shortDesc) &&
                this.serviceCount == otherServiceGroup.serviceCount &&
                this.pictureId == otherServiceGroup.pictureId &&
                ObjectUtils.objectEquals(this.imageRemoteUrl, otherServiceGroup.imageRemoteUrl);
    }

    /**
     * Merges the other group properties into this service group
     * @param g
     */
    public void merge(ServiceGroup g) {
        // A self-merge returns early. Unlike Service.merge, groupId is copied too, so the target
        // takes the source's ID.
        if (this == g) {
            return;
        }

        this.groupId = g.groupId;
        this.name = g.name;
        this.shortDesc = g.shortDesc;
        this.serviceCount = g.serviceCount;
        this.pictureId = g.pictureId;
        this.imageRemoteUrl = g.imageRemoteUrl;
    }

    /**
     * Returns if there is an uploaded picture for this service group.
     **/
    public boolean hasPicture() {
        // Both -1 and 0 mean no picture, so a group from the default constructor, or from JSON
        // without picprofile_id, has none.
        return this.pictureId > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read the six fields in the order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        this.groupId = in.readInt();
        this.name = in.readString();
        this.shortDesc = in.readString();
        this.serviceCount = in.readInt();
        this.pictureId = in.readInt();
        this.imageRemoteUrl = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeString(shortDesc);
        dest.writeInt(serviceCount);
        dest.writeInt(pictureId);
        dest.writeString(imageRemoteUrl);
    }

    /**
     * Lets Android rebuild a ServiceGroup from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return new ServiceGroup(in);
        }

        @Override
        public ServiceGroup[] newArray(int size) {
            return new ServiceGroup[size];
        }
    };
}
