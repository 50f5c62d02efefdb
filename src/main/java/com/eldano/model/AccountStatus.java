package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * The codes -1 to 2 are what getValue returns and what fromInteger accepts.
 */
public enum AccountStatus {
	Deleted(-1),
	Offline(0),
	Online(1),
	Blocked(2);
	
	private int value;
	
	private AccountStatus(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	private static final SparseArray<AccountStatus> lookup = new SparseArray<AccountStatus>();

	// Populate the lookup table on loading time
	static {
		for (AccountStatus e : EnumSet.allOf(AccountStatus.class))
			lookup.put(e.getValue(), e);
	}

	// This method can be used for reverse lookup purpose
	public static AccountStatus fromInteger(int x) {
		// The range check lets any value from -1 to 2 through to the table, so new codes must stay
		// contiguous or get() returns null.
		if ((x < Deleted.getValue()) || (x > Blocked.getValue()))
			throw new IllegalArgumentException("Invalid integer value provided.");
		return lookup.get(x);
	}
}
