/*
 * Holds one client's ids, account status, contact details, consent to receive SMS and email, and a
 * list of appointment ids. A client can be built empty, read from a backend JSON object, copied
 * with clone and merge, compared with contentIsEqual, and written to or read back from an Android
 * Parcel. merge copies every field except the three ids, and clone builds on it by setting the ids
 * first. The Parcel path only works because readFromParcel reads values in exactly the order
 * writeToParcel writes them.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.FormatUtils;
import com.eldano.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Client implements Parcelable {
	public static final String UNKNOWN_GENDER = "Unknown";
	
	public int clientId;
	public int customerId;
	public int merchantId;
	public AccountStatus status;
	public String firstName;
	public String lastName;
	public String gender;
	public String phone;
	public String mobile;
	public String email;
	public String address;
	public String city;
	public String state;
	public String zipCode;
	public String country;
	public String note;
	public Date creationDate;
	public Date dob;
	public int pictureId;
	public String imageRemoteUrl;
	public boolean canSms;
	public boolean canEmail;
	/**
	 * Holds appointment ids. getAppointments returns this same list rather than a copy, so a
	 * caller that changes it changes this client.
	 */
	private ArrayList<Integer> listAppointments;	// client appointments associated with this client

	/**
	 * The ids start at -1 and the strings start empty rather than null. creationDate starts as
	 * now, dob as null (so hasDob is false) and pictureId as -1 (so hasPicture is false).
	 */
	public Client() {
		clientId = -1;
		customerId = -1;
		merchantId = -1;
		status = AccountStatus.Offline;
		firstName = "";
		lastName = "";
		gender = "";
		phone = "";
		mobile = "";
		email = "";
		address = "";
		city =  "";
		state = "";
		zipCode = "";
		country = "";
        note = "";
		creationDate = new Date();
		dob = null;
		pictureId = -1;
		imageRemoteUrl = "";
		canSms = true;
		canEmail = true;
		listAppointments = new ArrayList<Integer>();
	}

	/**
	 * Required keys are read with get*, which throw JSONException when a key is absent. Optional
	 * keys use opt* with "" as the fallback. This constructor never reads gender or dob, so both
	 * stay null here, whereas the no-argument constructor makes gender "".
	 */
	public Client(JSONObject jsonObject) throws JSONException {
		if(jsonObject == null) throw new JSONException("Can't provide an invalid JSON object as a client.");
		
		clientId = jsonObject.getInt("client_id");
		customerId = jsonObject.getInt("customer_id");
		merchantId = jsonObject.getInt("merchant_id");
		int statusVal = jsonObject.getInt("status");
		status = AccountStatus.fromInteger(statusVal);
		firstName = jsonObject.getString("firstname");
		lastName = jsonObject.getString("lastname");

		// phone numbers are converted from the internal format
		phone = jsonObject.optString("phone", "");
		phone =  FormatUtils.phoneNumberFromInternalFormat(phone);
		mobile = jsonObject.optString("mobile", "");
		mobile = FormatUtils.phoneNumberFromInternalFormat(mobile);

		// fields that are not specified are null, we receive the string "null"
		email = jsonObject.optString("email", "");
		if(email.equals("null")) email = "";
		address = jsonObject.optString("address", "");
		if(address.equals("null")) address = "";
		city = jsonObject.optString("city", "");
		if(city.equals("null")) city = "";
		state = jsonObject.optString("provstate_code", "");
		if(state.equals("null")) state = "";
		zipCode = jsonObject.optString("pczip", "");
		if(zipCode.equals("null")) zipCode = "";
		country = jsonObject.optString("country_code", "");
		if(country.equals("null")) country = "";
		note = jsonObject.optString("notes", "");
		if(note.equals("null")) note = "";

		creationDate = JSONFormat.getDate(jsonObject, "created_ts");
		// optInt falls back to 0 when the key is absent, and hasPicture needs a value above 0, so
		// a missing picprofile_id reads as no picture.
		pictureId = jsonObject.optInt("picprofile_id");
		imageRemoteUrl = jsonObject.optString("img_url", "");
		if(imageRemoteUrl.equals("null")) imageRemoteUrl = "";
		// sms and email receivers
		String boolSms = jsonObject.getString("receive_sms");
		// Only the exact strings "1" and "true" give true. Anything else, such as "0", "false" or
		// "TRUE", gives false.
		canSms = boolSms.equals("1") || boolSms.equals("true");
		String boolEmail = jsonObject.getString("receive_email");
		canEmail = boolEmail.equals("1") || boolEmail.equals("true");

		listAppointments = new ArrayList<Integer>();
	}

	// copy with the same ids
	@Override
	public Client clone()  {
		Client c = new Client();

		c.clientId = clientId;
		c.customerId = customerId;
		c.merchantId = merchantId;

		c.merge(this);

		return c;
	}

	// contentIsEqual() compares the contents of two Client objects
	public boolean contentIsEqual(Object obj) {
		boolean isEqual = false;
		if(obj != null) {
			if(obj == this) isEqual = true;
			else if(obj instanceof Client) {
				Client c = (Client)obj;

				if(this.clientId == c.clientId &&
						this.customerId == c.customerId &&
						this.merchantId == c.merchantId &&
						ObjectUtils.objectEquals(this.status, c.status) &&
						ObjectUtils.objectEquals(this.firstName, c.firstName) &&
						ObjectUtils.objectEquals(this.lastName, c.lastName) &&
						ObjectUtils.objectEquals(this.gender, c.gender) &&
						ObjectUtils.objectEquals(this.phone, c.phone) &&
						ObjectUtils.objectEquals(this.mobile, c.mobile) &&
						ObjectUtils.objectEquals(this.email, c.email) &&
						ObjectUtils.objectEquals(this.address, c.address) &&
						ObjectUtils.objectEquals(this.city, c.city) &&
						ObjectUtils.objectEquals(this.state, c.state) &&
						ObjectUtils.objectEquals(this.zipCode, c.zipCode) &&
						ObjectUtils.objectEquals(this.country, c.country) &&
                        ObjectUtils.objectEquals(this.note, c.note) &&
						ObjectUtils.objectEquals(this.creationDate, c.creationDate) &&
						ObjectUtils.objectEquals(this.dob, c.dob) &&
						this.pictureId == c.pictureId &&
						ObjectUtils.objectEquals(this.imageRemoteUrl, c.imageRemoteUrl) &&
						this.canSms == c.canSms &&
						this.canEmail == c.canEmail &&
						ObjectUtils.arrayListEquals(this.listAppointments, c.listAppointments))
					isEqual = true;
			}
		}
		return isEqual;
	}

	// merge() copies the values of an existing Client object into self, without modifying the id
	public void merge(Client other) {
		if(this == other) return;
		else {
			this.status = other.status;
			this.firstName = other.firstName;
			this.lastName = other.lastName;
			this.gender = other.gender;
			this.phone = other.phone;
			this.mobile = other.mobile;
			this.email = other.email;
			this.address = other.address;
			this.city = other.city;
			this.state = other.state;
			this.zipCode = other.zipCode;
			this.country = other.country;
            this.note = other.note;
			this.creationDate = other.creationDate;
			this.dob = other.dob;
			this.pictureId = other.pictureId;
			this.imageRemoteUrl = other.imageRemoteUrl;
			this.canSms = other.canSms;
			this.canEmail = other.canEmail;
			if(other.listAppointments.size() > 0) {
				this.listAppointments.clear();
				this.listAppointments.addAll(other.listAppointments);
			}
		}
	}
	
	public boolean hasPicture() {
		return (pictureId > 0);
	}

	public boolean hasDob() {
		return (dob != null);
	}

	/**
	 * An empty list counts as not loaded, so a client with no appointments at all also reports
	 * false.
	 */
	public boolean hasLoadedAppointments() {
	    return (listAppointments.size() > 0);
    }
	
	public ArrayList<Integer> getAppointments() {
		return listAppointments;
	}
	
	// Parcelable interface implementation
    @Override
    public int describeContents() {
        return 0;
    }
    
	/**
	 * Rebuilds a client through the Parcel constructor, which applies the default values before
	 * reading.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel in) {
			return new Client(in);
		}
		@Override
		public Client[] newArray(int size) {
			return new Client[size];
		}
    };

	/**
	 * this() runs first, so fields absent from the parcel keep their defaults: gender is "" and
	 * dob is null. It also creates the list that readFromParcel appends to.
	 */
	public Client (Parcel in) {
		this();
		readFromParcel(in);
	}

	/**
	 * The order of these reads must match writeToParcel exactly. Adding, removing or moving a
	 * field in one method without the other shifts every value that follows.
	 */
	private void readFromParcel(Parcel in) {
		clientId = in.readInt();
		customerId = in.readInt();
		merchantId = in.readInt();
		status = AccountStatus.fromInteger(in.readInt());
		firstName = in.readString();
		lastName = in.readString();
		phone = in.readString();
		mobile = in.readString();
		email = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zipCode = in.readString();
		country = in.readString();
		note = in.readString();
		creationDate = new Date(in.readLong());
		pictureId = in.readInt();
		imageRemoteUrl = in.readString();
		canSms = (in.readInt() == 1) ? true : false;
		canEmail = (in.readInt() == 1) ? true : false;

		// The appointment ids arrive as a count followed by that many ints. For example, 2, 15, 40
		// gives the list [15, 40].
		int size = in.readInt();
		for(int i = 0; i < size; i++) {
			listAppointments.add(in.readInt());
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(clientId);
		dest.writeInt(customerId);
		dest.writeInt(merchantId);
		dest.writeInt(status.getValue());
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(phone);
		dest.writeString(mobile);
		dest.writeString(email);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zipCode);
		dest.writeString(country);
		dest.writeString(note);
		// creationDate must not be null here, or getTime throws a NullPointerException. The date
		// travels as milliseconds since the epoch.
		dest.writeLong(creationDate.getTime());
		dest.writeInt(pictureId);
		dest.writeString(imageRemoteUrl);
		dest.writeInt(canSms ? 1 : 0);
		dest.writeInt(canEmail ? 1 : 0);

		dest.writeInt(listAppointments.size());
		for(int id : listAppointments) {
			dest.writeInt(id);
		}
	}
}
