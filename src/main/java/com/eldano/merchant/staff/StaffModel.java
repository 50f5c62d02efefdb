/*
 * Holds integer codes: a configuration check result, where zero means complete and each negative
 * value names what is missing or unknown, and bypass flags.
 */
package com.eldano.merchant.staff;

public class StaffModel {

	public static final int STATUS_RESULT_CONFIG_OK						= 0;
	public static final int STATUS_RESULT_INCOMPLETE_PERSO				= -2;
	public static final int STATUS_RESULT_INCOMPLETE_SERVICES			= -3;
	public static final int STATUS_RESULT_INCOMPLETE_HOURS				= -4;
	public static final int STATUS_RESULT_INCOMPLETE_PICTURE			= -5;
	public static final int STATUS_RESULT_CONFIG_UNKNOWN				= -1;

	/**
	 * Each flag is a distinct power of two, so flags combine with bitwise OR, e.g. BYPASS_PERSO |
	 * BYPASS_HOURS gives 5.
	 */
	public static final int BYPASS_NONE						      		= 0; // 00000
	public static final int BYPASS_PERSO					      		= 1; // 00001
	public static final int BYPASS_SERVICES					  			= 2; // 00010
	public static final int BYPASS_HOURS    		      				= 4; // 00100
	public static final int BYPASS_PICTURE      		      			= 8; // 01000
	public static final int BYPASS_ALL							        = 16; // 10000
}
