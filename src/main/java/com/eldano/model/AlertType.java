package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * The codes 1 to 3 are what getValue returns and what fromInteger accepts, and 0 is rejected.
 */
public enum AlertType {
	Appointment(1),
	OpenBooking(2),
	Dispatch(3);
	
	private int value;
	
	private AlertType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	private static final SparseArray<AlertType> lookup = new SparseArray<AlertType>();

	// Populate the lookup table on loading time
	static {
		for (AlertType e : EnumSet.allOf(AlertType.class))
			lookup.put(e.getValue(), e);
	}

	// This method can be used for reverse lookup purpose
	public static AlertType fromInteger(int x) {
		// Any value from 1 to 3 passes the check, so new codes must stay contiguous or get()
		// returns null.
		if ((x < Appointment.getValue()) || (x > Dispatch.getValue()))
			throw new IllegalArgumentException("Invalid integer value provided.");
		return lookup.get(x);
	}
}
