/*
 * Holds the public-page display options for a business: a cover image URL and whether the phone
 * number and address are shown. Instances come from defaults, from the server's config JSON or
 * from a Parcel, and toJSON writes them back in the server's entry format. On the server, address
 * visibility is stored inverted as a restriction flag.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.ObjectUtils;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class BusinessPageConfig implements Parcelable {

    public String imageCoverUrl;
    public boolean mustShowPhone;
    public boolean mustShowAddress;

    /**
     * Defaults: no cover image, and both phone and address are shown.
     */
    public BusinessPageConfig() {
        this.imageCoverUrl = "";
        this.mustShowPhone = true;
        this.mustShowAddress = true;
    }

    /**
     * All three entries must exist as objects, or getJSONObject throws. Only an unreadable boolean
     * value is tolerated, and it sets that flag to false rather than to the default true.
     */
    public BusinessPageConfig(JSONObjectEx config) throws JSONException {
        if (config == null)
            throw new JSONException("Can't provide an invalid JSON object as a business config.");

        JSONObjectEx jsonObject = config.getJSONObject("cover_url");
        imageCoverUrl = jsonObject.getString("value");

        jsonObject = config.getJSONObject("biz_phone_vis");
        try {
            mustShowPhone = jsonObject.getBoolean("value");
        }
        catch (JSONException e) { mustShowPhone = false;}

        jsonObject = config.getJSONObject("biz_addr_restrict");
        try {
            // The server flag restricts the address, so it is inverted: value true gives
            // mustShowAddress false.
            mustShowAddress = !jsonObject.getBoolean("value");
        }
        catch (JSONException e) { mustShowAddress = false; }
    }

    /**
     * Reads in the same order writeToParcel writes; the booleans travel as 1 or 0.
     */
    public BusinessPageConfig(Parcel in) {
        imageCoverUrl = in.readString();
        mustShowPhone = (in.readInt() == 1);
        mustShowAddress = (in.readInt() == 1);
    }

    public BusinessPageConfig clone() {
        BusinessPageConfig c = new BusinessPageConfig();
        c.imageCoverUrl = imageCoverUrl;
        c.mustShowPhone = mustShowPhone;
        c.mustShowAddress = mustShowAddress;
        return c;
    }

    /**
     * Copies values into this instance in place; Business.merge depends on this to keep its own
     * reference.
     */
    public void set(BusinessPageConfig c) {
        imageCoverUrl = c.imageCoverUrl;
        mustShowPhone = c.mustShowPhone;
        mustShowAddress = c.mustShowAddress;
    }

    /**
     * This overload takes BusinessPageConfig, not Object, so it is chosen only when the argument's
     * static type is BusinessPageConfig.
     */
    public boolean equals(BusinessPageConfig c) {
        if (c == null)
            return false;

        if (c == this)
            return true;

        return (ObjectUtils.objectEquals(imageCoverUrl, c.imageCoverUrl) &&
                mustShowPhone == c.mustShowPhone &&
                mustShowAddress == c.mustShowAddress);
    }

    /**
     * Each entry is stored as the string form of an {enabled, value} object rather than as a
     * nested object. cover_url is left out when empty, and the address flag is inverted back, so
     * mustShowAddress true writes value false.
     */
    public JSONObjectEx toJSON() throws JSONException {
        JSONObjectEx objPageConfig = new JSONObjectEx();
        JSONObjectEx objFilter;

        if (!imageCoverUrl.equals("")) {
            objFilter = new JSONObjectEx();
            objFilter.put("enabled", true);
            objFilter.put("value", imageCoverUrl);
            objPageConfig.put("cover_url", objFilter.toString());
        }

        objFilter = new JSONObjectEx();
        objFilter.put("enabled", true);
        objFilter.put("value", mustShowPhone);
        objPageConfig.put("biz_phone_vis", objFilter.toString());

        objFilter = new JSONObjectEx();
        objFilter.put("enabled", true);
        objFilter.put("value", !mustShowAddress);
        objPageConfig.put("biz_addr_restrict", objFilter.toString());

        return objPageConfig;
    }

    // Parcelable interface
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageCoverUrl);
        dest.writeInt(mustShowPhone ? 1: 0);
        dest.writeInt(mustShowAddress ? 1: 0);
    }

    public static final Creator CREATOR = new Creator() {
        public BusinessPageConfig createFromParcel(Parcel in) {
            return new BusinessPageConfig(in);
        }

        public BusinessPageConfig[] newArray(int size) {
            return new BusinessPageConfig[size];
        }
    };
}
