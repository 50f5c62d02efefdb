/*
 * Keeps the signed-in session token and profile fields under fixed keys in one named store,
 * through the inherited putString, getString, putInt and getInt helpers. Session writes each field
 * here when it saves a profile and reads them back to rebuild one at startup. Each getter supplies
 * a default for a missing entry: an empty string for the token, 0 for numbers and "Unavailable"
 * for text.
 */
package com.eldano.merchant;

import android.content.Context;

public class SessionPersistence extends Persistence {

	// === Keys
	private static String FILENAME = "com.eldano.merchant.session_prefs";
	private static String SESSION = "activeSession";
	private static String ID_MERCHANT = "merchantId";
	private static String ID_USER = "userId";
	private static String ID_STAFF = "staffId";
	private static String ID_ADMIN = "adminId";
	
	private static String ACCOUNT_TYPE = "accountType";
	private static String INVITE_STATUS = "inviteStatus";
	
	private static String BUSINESS_COUNTRY = "businessCountry";
	private static String BUSINESS_NAME = "businessName";
	private static String FIRST_NAME = "firstName";
	private static String LAST_NAME = "lastName";
	private static String POSITION = "position";
	// === Public Interface	
	public SessionPersistence(Context ctx) {
		// FILENAME is passed up to Persistence, so every key below lives in that one store.
		super(ctx, FILENAME);
	}

	public void setActiveSession(String session) {
		this.putString(SESSION, session);
	}

	/**
	 * The "" default matches what Session.clear writes and what Session.isActive tests for, so a
	 * missing token and a cleared one both read as signed out.
	 */
	public String getActiveSession() {
		return this.getString(SESSION, "");
	}

	public void setMerchantId(int merchantId) {
		this.putInt(ID_MERCHANT, merchantId);
	}

	/**
	 * A missing id reads as 0, the same as a stored 0, so callers cannot tell the two apart.
	 */
	public int getMerchantId() {
		return this.getInt(ID_MERCHANT, 0);
	}

	public void setUserId(int userId) {
		this.putInt(ID_USER, userId);
	}

	public int getUserId() {
		return this.getInt(ID_USER, 0);
	}

	public void setStaffId(int staffId) {
		this.putInt(ID_STAFF, staffId);
	}

	public int getStaffId() {
		return this.getInt(ID_STAFF, 0);
	}

	public void setAdminId(int adminId) {
		this.putInt(ID_ADMIN, adminId);
	}

	public int getAdminId() {
		return this.getInt(ID_ADMIN, 0);
	}

	public void setAccountType(int accountType) {
		this.putInt(ACCOUNT_TYPE, accountType);
	}

	public int getAccountType() {
		return this.getInt(ACCOUNT_TYPE, 0);
	}

	public void setInviteStatus(int inviteStatus) {
		this.putInt(INVITE_STATUS, inviteStatus);
	}

	public int getInviteStatus() {
		return this.getInt(INVITE_STATUS, 0);
	}

	public void setBusinessName(String name) {
		this.putString(BUSINESS_NAME, name);
	}

	/**
	 * Text fields fall back to "Unavailable" rather than null when nothing was saved.
	 */
	public String getBusinessName() {
		return this.getString(BUSINESS_NAME, "Unavailable");
	}

	public void setFirstName(String name) {
		this.putString(FIRST_NAME, name);
	}

	public String getFirstName() {
		return this.getString(FIRST_NAME, "Unavailable");
	}

	public void setLastName(String name) {
		this.putString(LAST_NAME, name);
	}

	public String getLastName() {
		return this.getString(LAST_NAME, "Unavailable");
	}

	public void setPosition(String pos) {
		this.putString(POSITION, pos);
	}

	public String getPosition() {
		return this.getString(POSITION, "Unavailable");
	}

	/**
	 * Session's save and load paths never touch the country key; only this pair reads or writes
	 * BUSINESS_COUNTRY.
	 */
	public void setMerchantCountry(String country) {
		this.putString(BUSINESS_COUNTRY, country);
	}

	public String getMerchantCountry() {
		return this.getString(BUSINESS_COUNTRY, "Unavailable");
	}
}
