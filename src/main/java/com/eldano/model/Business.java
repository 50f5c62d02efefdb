/*
 * Holds one merchant's profile and fills it from three sources: a server JSON object, an Android
 * Parcel, or another Business through merge and clone. The JSON constructor maps server keys to
 * fields and parses the page config, which arrives as an embedded JSON string. The Parcel path
 * works only because writeToParcel and readFromParcel handle the fields in exactly the same order.
 * contentIsEqual compares every field, including the owned BusinessPageConfig, and merge updates
 * that config in place instead of replacing it.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.FormatUtils;
import com.eldano.utils.ObjectUtils;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class Business implements Parcelable {
	
    // Keys
    public int merchantId;

	// Settings
	public AccountStatus status;
	public String name;
	public int segmentId;
	public String segmentName;
	public String contactFirstName;
	public String contactLastName;
	public String phone;
	public String linkWeb;
	public String linkEldano;
	public String shortDescription;
	public String apiKey;
	public String address;
	public String zipCode;
	public String state;
	public String city;
	public String country;
	public String timeZone;  // "America/Denver"
	/**
	 * -1 when unknown; hasPicture treats zero or any negative value as no picture.
	 */
	public int pictureId;
	public String imageRemoteUrl;
    /**
     * Not read from JSON: the JSON constructor always sets it to -1, while merge and the Parcel
     * path copy it through.
     */
    public int workGroupId;
    /**
     * Owned instance that merge never replaces but overwrites field by field, so a caller holding
     * this reference sees the merged values.
     */
    public BusinessPageConfig pageConfig;

    /**
     * Sets every string to empty and every id to -1 (segmentId to 0), so string fields are
     * non-null; hasCoverPicture and the equals checks rely on that.
     */
    public Business() {
        this.merchantId = -1;
        this.status = AccountStatus.Offline;
        this.name = "";
        this.segmentId = 0;
        this.segmentName = "";
        this.contactFirstName = "";
        this.contactLastName = "";
        this.phone = "";
        this.linkWeb = "";
        this.linkEldano = "";
        this.shortDescription = "";
        this.apiKey = "";
        this.address = "";
        this.zipCode = "";
        this.state = "";
        this.city = "";
        this.country = "";
        this.timeZone = "";
        this.pictureId = -1;
        this.imageRemoteUrl = "";
        this.workGroupId = -1;
        this.pageConfig = new BusinessPageConfig();
    }

    /**
     * Keys read with getInt or getString are required, and a missing one makes this constructor
     * throw JSONException. Keys read with opt fall back to -1 or an empty string.
     */
    public Business(JSONObjectEx jsonData) throws JSONException {
		merchantId = jsonData.optInt("merchant_id", -1);
		int status_int = jsonData.getInt("status");
		status = AccountStatus.fromInteger(status_int);
		name = jsonData.getString("biz_name");
		segmentId = jsonData.getInt("seg_id"); 
		segmentName = jsonData.getString("segment");
		contactFirstName = jsonData.getString("contact_firstname");
		contactLastName = jsonData.getString("contact_lastname");
		phone = jsonData.getString("phone");
		// Only the converted form is stored, so merge, clone and the Parcel path all carry the
		// converted phone.
		phone = FormatUtils.phoneNumberFromInternalFormat(phone);
		linkWeb = jsonData.optString("web_link", "");
    	// A JSON null read through optString can arrive as the literal text "null", so that text
    	// is mapped to an empty string; the same check follows each optional string below.
    	if (linkWeb.equals("null"))
    		linkWeb = "";
		linkEldano = jsonData.optString("page_url", "");
    	if (linkEldano.equals("null"))
    		linkEldano = "";
		shortDescription = jsonData.optString("short_desc", "");
    	if (shortDescription.equals("null"))
    		shortDescription = "";
		apiKey = jsonData.optString("apikey", "");
    	if (apiKey.equals("null"))
    		apiKey = "";
		address = jsonData.getString("address");
		zipCode = jsonData.getString("pczip");
		state = jsonData.getString("prov_state_code");
		city = jsonData.getString("city");
		country = jsonData.getString("country_code");
		timeZone = jsonData.getString("timezone");
		pictureId = jsonData.optInt("picprofile_id", -1);
		imageRemoteUrl = jsonData.optString("img_url", "");
    	if (imageRemoteUrl.equals("null"))
    		imageRemoteUrl = "";
        // The config is a JSON string nested in a field, so it is parsed separately. A missing or
        // empty value gives the default config.
        String cfgData = jsonData.optString("pageconfig_json", "");
        if (cfgData.equals("")) {
            pageConfig = new BusinessPageConfig();
        }
        else {
            JSONObjectEx cfg = new JSONObjectEx(cfgData);
            pageConfig = new BusinessPageConfig(cfg);
        }
        workGroupId = -1;
	}

    /**
     * merchantId is copied explicitly because merge skips it. The copy gets its own
     * BusinessPageConfig, filled by value from this one.
     */
    public Business clone() {
        Business b = new Business();
        b.merchantId = this.merchantId;
        b.merge(this);
        return b;
    }

    /**
     * Compares every field, including merchantId and pageConfig. Returns false for null or for a
     * non-Business argument.
     */
    public boolean contentIsEqual(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (!(obj instanceof Business))
            return false;

        Business b = (Business)obj;

        return (merchantId==       b.merchantId &&
                ObjectUtils.objectEquals(status,            b.status) &&
                ObjectUtils.objectEquals(name,              b.name) &&
                ObjectUtils.objectEquals(segmentId,         b.segmentId) &&
                ObjectUtils.objectEquals(segmentName,       b.segmentName) &&
                ObjectUtils.objectEquals(contactFirstName,  b.contactFirstName) &&
                ObjectUtils.objectEquals(contactLastName,   b.contactLastName) &&
                ObjectUtils.objectEquals(phone,             b.phone) &&
                ObjectUtils.objectEquals(linkWeb,           b.linkWeb) &&
                ObjectUtils.objectEquals(linkEldano,         b.linkEldano) &&
                ObjectUtils.objectEquals(apiKey,            b.apiKey) &&
                ObjectUtils.objectEquals(shortDescription,  b.shortDescription) &&
                ObjectUtils.objectEquals(address,           b.address) &&
                ObjectUtils.objectEquals(zipCode,           b.zipCode) &&
                ObjectUtils.objectEquals(state,             b.state) &&
                ObjectUtils.objectEquals(city,              b.city) &&
                ObjectUtils.objectEquals(country,           b.country) &&
                ObjectUtils.objectEquals(timeZone,          b.timeZone) &&
                pictureId==                                 b.pictureId &&
                ObjectUtils.objectEquals(imageRemoteUrl,    b.imageRemoteUrl) &&
                workGroupId==                               b.workGroupId &&
                pageConfig.equals(b.pageConfig));
    }

    /**
     * Copies every field except merchantId, so this object keeps its identity while taking the
     * other's data. b, its pageConfig and this pageConfig must all be non-null.
     */
    public void merge(Business b) {
        this.status = b.status;
        this.name = b.name;
        this.segmentId = b.segmentId;
        this.segmentName = b.segmentName;
        this.contactFirstName = b.contactFirstName;
        this.contactLastName = b.contactLastName;
        this.phone = b.phone;
        this.linkWeb = b.linkWeb;
        this.linkEldano = b.linkEldano;
        this.apiKey = b.apiKey;
        this.shortDescription = b.shortDescription;
        this.address = b.address;
        this.zipCode = b.zipCode;
        this.state = b.state;
        this.city = b.city;
        this.country = b.country;
        this.timeZone = b.timeZone;
        this.pictureId = b.pictureId;
        this.imageRemoteUrl = b.imageRemoteUrl;
        this.workGroupId = b.workGroupId;
        this.pageConfig.set(b.pageConfig);
    }

    public boolean hasPicture() {
        return pictureId > 0;
    }

    /**
     * Depends on imageCoverUrl never being null; an empty string means there is no cover image.
     */
    public boolean hasCoverPicture() {
        return !pageConfig.imageCoverUrl.equals("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Runs the default constructor first, so every field has a value before readFromParcel
     * overwrites it.
     */
    public Business(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(merchantId);
        dest.writeInt(status.getValue());
        dest.writeString(name);
        dest.writeInt(segmentId);
        dest.writeString(segmentName);
        dest.writeString(contactFirstName);
        dest.writeString(contactLastName);
        dest.writeString(phone);
        dest.writeString(linkWeb);
        dest.writeString(linkEldano);
        dest.writeString(apiKey);
        dest.writeString(shortDescription);
        dest.writeString(address);
        dest.writeString(zipCode);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(timeZone);
        dest.writeInt(pictureId);
        dest.writeString(imageRemoteUrl);
        dest.writeInt(workGroupId);
        dest.writeParcelable(pageConfig, flags);
    }

    private void readFromParcel(Parcel in) {
        merchantId = in.readInt();
        int statusValue = in.readInt();
        status = AccountStatus.fromInteger(statusValue);
        name = in.readString();
        segmentId = in.readInt();
        segmentName = in.readString();
        contactFirstName = in.readString();
        contactLastName = in.readString();
        phone = in.readString();
        linkWeb = in.readString();
        linkEldano = in.readString();
        apiKey = in.readString();
        shortDescription = in.readString();
        address = in.readString();
        zipCode = in.readString();
        state = in.readString();
        city = in.readString();
        country = in.readString();
        timeZone = in.readString();
        pictureId = in.readInt();
        imageRemoteUrl = in.readString();
        workGroupId = in.readInt();
        // Replaces the default pageConfig created by this() with the one stored in the Parcel.
        pageConfig = in.readParcelable(BusinessPageConfig.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild Business objects and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }

        public Business[] newArray(int size) {
            return new Business[size];
        }
    };
}
