package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * The codes 0 to 2 are what getValue returns and what fromInteger accepts.
 */
public enum AccountType {
	Business(0),
	Professional(1),
	Staff(2);
	
	private int value;
	
	private AccountType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	private static final SparseArray<AccountType> lookup = new SparseArray<AccountType>();

	// Populate the lookup table on loading time
	static {
		for (AccountType e : EnumSet.allOf(AccountType.class))
			lookup.put(e.getValue(), e);
	}

	// This method can be used for reverse lookup purpose
	public static AccountType fromInteger(int x) {
		// The range check lets any value from 0 to 2 through to the table, so new codes must stay
		// contiguous or get() returns null.
		if ((x < Business.getValue()) || (x > Staff.getValue()))
			throw new IllegalArgumentException("Invalid integer value provided.");
		return lookup.get(x);
	}
}
