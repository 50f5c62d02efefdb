package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Invitation state of a staff member; the codes 0 to 2 are what the server sends as
 * "invite_status" (1, Invited, is also what a profile carries while its invite waits).
 */
public enum StaffStatusInvite {
	ToInvite(0),
	Invited(1),
	InviteAccepted(2);

	private int value;
	private StaffStatusInvite(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final SparseArray<StaffStatusInvite> lookup = new SparseArray<StaffStatusInvite>();

	static {
		for (StaffStatusInvite e : EnumSet.allOf(StaffStatusInvite.class)) {
			lookup.put(e.getValue(), e);
		}
	}

	/**
	 * Values outside ToInvite..InviteAccepted throw IllegalArgumentException.
	 */
	public static StaffStatusInvite fromInteger(int intStatus) {
		if(intStatus < ToInvite.getValue() || intStatus > InviteAccepted.getValue())
			throw new IllegalArgumentException("StaffStatusInvite: Invalid integer value provided.");
		return lookup.get(intStatus);
	}

}
