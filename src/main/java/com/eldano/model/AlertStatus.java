package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * The codes -1 to 2 are what getValue returns and what fromInteger accepts.
 */
public enum AlertStatus {
	Ignore(-1),
	Read(0),
	New(1),
	Remind(2);
	
	private int value;
	
	private AlertStatus(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	private static final SparseArray<AlertStatus> lookup = new SparseArray<AlertStatus>();

	// Populate the lookup table on loading time
	static {
		for (AlertStatus e : EnumSet.allOf(AlertStatus.class))
			lookup.put(e.getValue(), e);
	}

	// This method can be used for reverse lookup purpose
	public static AlertStatus fromInteger(int x) {
		// Any value from -1 to 2 passes the check, so new codes must stay contiguous or get()
		// returns null.
		if ((x < Ignore.getValue()) || (x > Remind.getValue()))
			throw new IllegalArgumentException("Invalid integer value provided.");
		return lookup.get(x);
	}
}
