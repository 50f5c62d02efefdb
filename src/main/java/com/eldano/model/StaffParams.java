package com.eldano.model;

/**
 * Parameters of a staff insert: the staff and whether an invitation is sent.
 */
public class StaffParams {
	public Staff staff;
	public boolean inviteStaff;
}
