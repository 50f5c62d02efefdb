/*
 * Collects the shared integer codes for UI actions, server calls and their replies, grouped by
 * area, plus record-name strings and the server result codes. Several constants are computed from
 * others by fixed offsets, so changing a base value also moves every code derived from it. After
 * the offsets are worked out, no two integer codes here are equal.
 */
package com.eldano.backend;

public interface Request {
	
	// EldanoAPI.Ui
	public static final int UI_INIT =			2000;
	/**
	 * Each UI code is an offset from UI_INIT, which gives 2001 through 2005 for the five codes
	 * below it.
	 */
	public static final int UI_SWITCH_VIEW =	UI_INIT+1;
	public static final int UI_EDIT_MODE_ON =	UI_INIT+2;
	public static final int UI_EDIT_MODE_OFF =	UI_INIT+3;
	public static final int UI_GOTO_CAMERA =	UI_INIT+4;
	public static final int UI_RESET_SETTINGS =	UI_INIT+5;
	
	// EldanoAPI.App
	public static final int PHP_APP_GET_VERSION =897;
	public static final int PHP_APP_SET_SETTINGS =898;
	public static final int PHP_APP_GET_SETTINGS =899;
	public static final int PHP_SYSTEM_FEEDBACK =915;
	
	public static final int PHP_MERCHANT_GET_SETTINGS =900;
	public static final int PHP_MERCHANT_UPDATE_SETTINGS =901;
	
	public static final int PHP_GET_USAGE =908;
	public static final int PHP_GET_SUBSCRIPTION =909;
	public static final int PHP_CHANGE_PASSWORD =910;
	public static final int PHP_GET_BILLS =911;		
	
	// EldanoAPI.Service
	public static final int PHP_SERVICE_GET_SETTINGS =926;
	public static final int PHP_SERVICE_UPDATED_SETTINGS =927;
	public static final int PHP_SERVICE_UPDATED_STAFF =933;
	public static final int PHP_SERVICE_UPDATED =934;
	public static final int PHP_SERVICE_INSERTED =932;
	public static final int PHP_SERVICE_DELETED =935;
	
	public static final int PHP_SERVICE_GROUP_UPDATED =930;
	public static final int PHP_SERVICE_GROUP_IMAGE_UPLOAD =928;
	public static final int PHP_SERVICE_GROUP_IMAGE_EMPTY =936;
	public static final int PHP_SERVICE_GROUP_INSERTED =931;
	public static final int PHP_SERVICE_GROUP_DELETED =929;
	
	// EldanoAPI.Staff
	public static final int PHP_STAFF_GET_SETTINGS =941;
	public static final int PHP_STAFF_UPDATED_SETTINGS =942;
	public static final int PHP_STAFF_UPDATED_ADMIN =943;
	public static final int PHP_STAFF_UPDATED_SCHEDULES =944;
	public static final int PHP_STAFF_UPDATED_SERVICES =945;
	public static final int PHP_STAFF_INVITE =946;
	public static final int PHP_STAFF_DELETED =947;
	public static final int PHP_STAFF_UPDATED =948;
	public static final int PHP_STAFF_INSERTED =949;
	public static final int PHP_STAFF_BLOCK =952;
	public static final int PHP_STAFF_UNBLOCK =951;
	public static final int PHP_MERCHANT_CHANGE_ADMIN =953;
	
	// EldanoAPI.Clients
	public static final int PHP_CLIENT_UPDATED=924;
	public static final int PHP_CLIENT_INSERTED=925;
	public static final int PHP_CLIENT_DELETED=923;
		
	// EldanoAPI.Cal
	public static final int PHP_WORK_SCHEDULE_RECEIVED =940;
	public static final int PHP_SCHEDULE_BUSINESS_RECEIVED =938;
	public static final int PHP_SCHEDULE_CALENDAR_RECEIVED =939;
		
	// EldanoAPI.Appts	
	public static final int PHP_APPOINTMENT_INSERTED =980;
	public static final int PHP_APPOINTMENT_UPDATED =979;
	public static final int PHP_APPOINTMENT_DELETED =978;	
	/**
	 * 979 + 1005 = 1984, which puts this code outside the 900-range used by the other appointment
	 * codes.
	 */
	public static final int PHP_APPOINTMENT_BY_ID =PHP_APPOINTMENT_UPDATED + 1005;		
	
	public static final int PHP_APPOINTMENT_CANCELLED =976;
	/**
	 * 976 + 1 = 977, so changing the cancelled code also moves this one.
	 */
	public static final int PHP_APPOINTMENT_APPROVED =PHP_APPOINTMENT_CANCELLED+1;

	// EldanoAPI.BookingPage
	public static final int PHP_TIMEBLOCK_INSERTED =983;	
	public static final int PHP_TIMEBLOCK_UPDATED =982;
	public static final int PHP_TIMEBLOCK_DELETED =981;
	
	/**
	 * 982 + 8 = 990, which sits between the data-received codes 989 and 992.
	 */
	public static final int PHP_IMAGE_SENT =PHP_TIMEBLOCK_UPDATED+8;
	/**
	 * 990 + 1 = 991.
	 */
	public static final int PHP_IMAGE_EMPTY =PHP_IMAGE_SENT+1;
	
	/**
	 * 991 - 21 = 970, so this value depends on the two image codes above it.
	 */
	public static final int PHP_COVER_SENT =PHP_IMAGE_EMPTY - 21;
	/**
	 * 970 + 1 = 971. The bills-received code that follows adds 14 to this and gives 985, so
	 * changing the timeblock-updated code moves four constants.
	 */
	public static final int PHP_COVER_EMPTY =PHP_COVER_SENT+1;	
	// post results 
	public static final int PHP_ASS_BILLS_RECEIVED =PHP_COVER_EMPTY+14;	
	public static final int PHP_ASS_DATA_RECEIVED =986;
	
	public static final int PHP_DATA4_RECEIVED =987;
	
	public static final int PHP_DATA3_RECEIVED =988;
		
	public static final int PHP_DATA2_SAVED =989;
	public static final int PHP_DATA2_RECEIVED =994;
	
	public static final int PHP_SCHED_RECEIVED =992;
	public static final int PHP_CLIENTLIST_RECEIVED =993;
	
	public static final int PHP_CAL_RECEIVED =995;
	
	public static final int PHP_APPOINTMENTSLIST_RECEIVED =984;
	public static final int PHP_SERVICELIST_RECEIVED =996;
	
	public static final int PHP_DATA_RECEIVED =999;
	/**
	 * 999 - 1 = 998.
	 */
	public static final int PHP_DATA_SAVED =PHP_DATA_RECEIVED-1;
	
	
	public static final int PHP_STAFFLIST_RECEIVED =950;
	
	// server requests
	public static final int SERVER_MERCHANT =1001;
	public static final int SERVER_SETTINGS =1000;
	/**
	 * 1001 + 1 = 1002, which sits just above both SERVER_SETTINGS (1000) and SERVER_MERCHANT
	 * (1001).
	 */
	public static final int SERVER_SCHEDULE =SERVER_MERCHANT+1;
		
	public static final int SERVER_UPDATE_DATA =1100;
	/**
	 * 1100 + 1 = 1101.
	 */
	public static final int SERVER_UPDATE_IMAGE =SERVER_UPDATE_DATA+1;

	public static final int SERVER_IMAGE_DOWNLOAD_CLIENT =1200;
	
	public static final int SERVER_IMAGE_DOWNLOAD_SERVICE =1202;
	public static final int SERVER_IMAGE_DOWNLOAD_PROFILE =1203;
	public static final int SERVER_IMAGE_DOWNLOAD_BUSINESS =1201;
	
	/**
	 * Record names are strings, not numeric codes.
	 */
	public static final String RECORD_USER ="user";
	public static final String RECORD_MERCHANT ="merchant";
	public static final String RECORD_SETTINGS ="settings";
	
	/**
	 * Zero means success and every error is a negative value. The status-update completion
	 * handlers set "accepted" only when the reply's "result" equals RESULT_OK, so any other value,
	 * such as -7 for a duplicate, counts as not accepted.
	 */
	public static final int RESULT_OK =0;
	public static final int RESULT_ERR_INVALID_PARAM =-1;
	public static final int RESULT_ERR_SQL_ERROR =-2;
	public static final int RESULT_ERR_NOT_FOUND =-3;
	public static final int RESULT_ERR_SQL_CONNECT_FAILED =-4;
	public static final int RESULT_ERR_INVALID_FCT_PARAM =-5;
	public static final int RESULT_ERR_FILEUPLOAD_FAILED =-6; 
	public static final int RESULT_ERR_DUPLICATE =-7;
	public static final int RESULT_ERR_CONF =-8; 
	public static final int RESULT_ERR_BAD_AUTHENTICATION =-9;
	
	public static final int RESULT_ERR_EXT_API =-10;
	public static final int RESULT_ERR_INVALID_ACTION =-11;
}
