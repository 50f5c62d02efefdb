package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.utils.FormatUtils;
import com.eldano.utils.ObjectUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * A staff member of the merchant. Its public fields are filled from the default values, from a
 * server JSON object, from a Parcel, or from another Staff through merge.
 */
public class Staff implements Parcelable {

	public int staffId;
	public String firstName;
	public String lastName;
	public String position;
	public String phone;
	public String mobile;
	public String email;
	public String bio;
	public AccountStatus status;
	public StaffStatusInvite inviteStatus;
	public ScheduleMode scheduleMode;
	public StaffSettings settings;					// loaded apart from the staff, see StaffProvider.getStaffSettings
	public int pictureId;
	public String imageRemoteUrl;
	private ArrayList<Service> listServices;		// services offered by this staff member

	public Staff() {
		// -1 marks an id that is not set.
		this.staffId = -1;
		this.firstName = "";
		this.lastName = "";
		this.position = "";
		this.phone = "";
		this.mobile = "";
		this.email = "";
		this.bio = "";
		this.status = AccountStatus.Offline;
		this.inviteStatus = StaffStatusInvite.ToInvite;
		this.scheduleMode = ScheduleMode.Business;
		this.settings = new StaffSettings();
		this.pictureId = -1;
		this.imageRemoteUrl = "";
		this.listServices = new ArrayList<Service>();
	}

	/**
	 * Throws JSONException when staff_id, firstname, lastname or status is missing. Optional texts
	 * default to "", and the text "null" is read as "".
	 */
	public Staff(JSONObjectEx jsonObject) throws JSONException {
		this();

		if (jsonObject == null) {
			throw new JSONException("Can't provide an invalid JSON object as a staff.");
		}

		this.staffId = jsonObject.getInt("staff_id");
		this.firstName = jsonObject.getString("firstname");
		this.lastName = jsonObject.getString("lastname");
		this.status = AccountStatus.fromInteger(jsonObject.getInt("status"));

		this.position = jsonObject.optString("position", "");
		if (this.position.equals("null")) {
			this.position = "";
		}

		// Phone numbers are converted from the internal format.
		this.phone = FormatUtils.phoneNumberFromInternalFormat(jsonObject.optString("phone", ""));
		this.mobile = FormatUtils.phoneNumberFromInternalFormat(jsonObject.optString("mobile", ""));

		this.email = jsonObject.optString("email", "");
		if (this.email.equals("null")) {
			this.email = "";
		}

		this.bio = jsonObject.optString("bio", "");
		if (this.bio.equals("null")) {
			this.bio = "";
		}

		this.inviteStatus = StaffStatusInvite.fromInteger(jsonObject.optInt("invite_status", StaffStatusInvite.ToInvite.getValue()));
		this.scheduleMode = ScheduleMode.fromInteger(jsonObject.optInt("avail_cal", ScheduleMode.Business.getValue()));
		// A missing picture id gives -1, which hasPicture reports as no picture.
		this.pictureId = jsonObject.optInt("picprofile_id", -1);
		this.imageRemoteUrl = jsonObject.optString("img_url", "");
		if (this.imageRemoteUrl.equals("null")) {
			this.imageRemoteUrl = "";
		}
	}

	/**
	 * Parcelable constructor
	 */
	public Staff(Parcel in) {
		// this() must run first so that listServices and settings exist before the parcel is read.
		this();
		readFromParcel(in);
	}

	/**
	 * The copy has its own settings object and its own service list.
	 */
	@Override
	public Staff clone() {
		Staff s = new Staff();
		s.staffId = this.staffId;
		s.settings.set(this.settings);

		s.merge(this);
		return s;
	}

	/**
	 * Compares the id and the fields merge copies, except the service list.
	 */
	public boolean contentIsEqual(Staff other) {
		if (other == null) {
			return false;
		} else if (other == this) {
			return true;
		}

		return this.staffId == other.staffId &&
				ObjectUtils.objectEquals(this.firstName, other.firstName) &&
				ObjectUtils.objectEquals(this.lastName, other.lastName) &&
				ObjectUtils.objectEquals(this.position, other.position) &&
				ObjectUtils.objectEquals(this.phone, other.phone) &&
				ObjectUtils.objectEquals(this.mobile, other.mobile) &&
				ObjectUtils.objectEquals(this.email, other.email) &&
				ObjectUtils.objectEquals(this.bio, other.bio) &&
				this.status == other.status &&
				this.inviteStatus == other.inviteStatus &&
				this.scheduleMode == other.scheduleMode &&
				this.pictureId == other.pictureId &&
				ObjectUtils.objectEquals(this.imageRemoteUrl, other.imageRemoteUrl);
	}

	/**
	 * Merges the other staff properties into this staff. staffId is left as it is, and so are the
	 * settings, which only change through their own calls (settings.set).
	 */
	public void merge(Staff s) {
		if (this == s) {
			return;
		}

		this.firstName = s.firstName;
		this.lastName = s.lastName;
		this.position = s.position;
		this.phone = s.phone;
		this.mobile = s.mobile;
		this.email = s.email;
		this.bio = s.bio;
		this.status = s.status;
		this.inviteStatus = s.inviteStatus;
		this.scheduleMode = s.scheduleMode;
		this.pictureId = s.pictureId;
		this.imageRemoteUrl = s.imageRemoteUrl;

		// The existing list object is refilled rather than replaced, so a list obtained from
		// getServices keeps tracking this staff.
		this.listServices.clear();
		this.listServices.addAll(s.listServices);
	}

	/**
	 * Only id, names and position are taken from the appointment; every other field keeps its
	 * current value.
	 */
	public void fromAppointmentData(Appointment currentAppointment) {
		this.staffId = currentAppointment.staffId;
		this.firstName = currentAppointment.staffFirstName;
		this.lastName = currentAppointment.staffLastName;
		this.position = currentAppointment.staffPosition;
	}

	/**
	 * Returns if there is an uploaded picture for this staff.
	 **/
	public boolean hasPicture() {
		return this.pictureId > 0;
	}

	public boolean hasLoadedServices() {
		// An empty list reads as "not loaded", even for a staff that truly has no services.
		return this.listServices.size() > 0;
	}

	public ArrayList<Service> getServices() {
		// This is the live list; changes made by the caller change this staff.
		return this.listServices;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. The enums travel as
	 * integers.
	 */
	private void readFromParcel(Parcel in) {
		this.staffId = in.readInt();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.position = in.readString();
		this.phone = in.readString();
		this.mobile = in.readString();
		this.email = in.readString();
		this.bio = in.readString();
		this.status = AccountStatus.fromInteger(in.readInt());
		this.inviteStatus = StaffStatusInvite.fromInteger(in.readInt());
		this.scheduleMode = ScheduleMode.fromInteger(in.readInt());
		this.settings = in.readParcelable(StaffSettings.class.getClassLoader());
		this.pictureId = in.readInt();
		this.imageRemoteUrl = in.readString();

		// The count comes first, then that many services.
		int listServicesSize = in.readInt();
		for (int i = 0; i < listServicesSize; i++) {
			Service service = in.readParcelable(Service.class.getClassLoader());
			this.listServices.add(service);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.staffId);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.position);
		dest.writeString(this.phone);
		dest.writeString(this.mobile);
		dest.writeString(this.email);
		dest.writeString(this.bio);
		dest.writeInt(this.status.getValue());
		dest.writeInt(this.inviteStatus.getValue());
		dest.writeInt(this.scheduleMode.getValue());
		dest.writeParcelable(this.settings, flags);
		dest.writeInt(this.pictureId);
		dest.writeString(this.imageRemoteUrl);

		dest.writeInt(this.listServices.size());
		for (Service service : this.listServices) {
			dest.writeParcelable(service, flags);
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel in) {
			return new Staff(in);
		}

		@Override
		public Staff[] newArray(int size) {
			return new Staff[size];
		}
	};
}
