/*
 * Holds a staff member's name, position and invite status, along with the merchant's id, business
 * name and account type, filled from a JSONObjectEx.
 */
package com.eldano.model;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class Profile {
	
	public int adminId;
	public int staffId;
	public String firstName;
	public String lastName;
	public String position;
	public int inviteStatus;

	public String businesName;
	public int merchId;
	public int userId;
	public AccountType merchantAccountType;

	public Profile() {;};

	public Profile(JSONObjectEx jsonObject) throws JSONException {
		if(jsonObject == null) throw new JSONException("Can't provide an invalid JSON object as a profile.");

		this.staffId = jsonObject.getInt("staff_id");
		this.adminId = jsonObject.getInt("admin_id");
		this.userId = jsonObject.getInt("user_id");
		this.merchId = jsonObject.getInt("merch_id");
		this.inviteStatus = jsonObject.getInt("invite_status");
		int type = jsonObject.getInt("account_type");
		this.merchantAccountType = AccountType.fromInteger(type);
		this.firstName = jsonObject.getString("firstname");
		this.lastName = jsonObject.getString("lastname");
		this.position = jsonObject.getString("position");
		this.businesName = jsonObject.getString("biz_name");
	}
	
	/**
	 * A profile is valid only when none of the four ids is 0. The no-argument constructor leaves
	 * all of them at 0, so such a profile stays invalid until its ids are set.
	 */
	public boolean isValid() {
		return !(this.staffId == 0 || this.adminId == 0 || this.userId == 0 || this.merchId == 0);
	}
	
	/**
	 * Admin status means the staff id equals the admin id. For example, staffId 12 with adminId 12
	 * returns true.
	 */
	public boolean isAdmin() {
		return this.staffId == this.adminId;
	}
}
