/*
 * Enumerates three version states with the integer codes 0 to 2 and converts either a code or a
 * lowercase string into a state.
 */
package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

public enum ApplicationVersionStatus {
	OK(0),
	UPDATE(1),
	DEPRECATED(2);
	
	private int value;
	
	private ApplicationVersionStatus(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	private static final SparseArray<ApplicationVersionStatus> lookup = new SparseArray<ApplicationVersionStatus>();

	// Populate the lookup table on loading time
	static {
		for (ApplicationVersionStatus e : EnumSet.allOf(ApplicationVersionStatus.class))
			lookup.put(e.getValue(), e);
	}

	// Methods
	// This method can be used for reverse lookup purpose
	public static ApplicationVersionStatus fromInteger(int x) {
		// Codes outside 0..2 throw IllegalArgumentException.
		if ((x < OK.getValue()) || (x > DEPRECATED.getValue()))
			throw new IllegalArgumentException("Invalid integer value provided.");
		return lookup.get(x);
	}
	
	public static ApplicationVersionStatus fromString(String s) {
		// Only "ok" and "update" are matched, and they must match exactly. Any other string,
		// including a different letter case, maps to DEPRECATED, and a null s throws
		// NullPointerException.
		return (s.equals("ok")) ? OK : ((s.equals("update")) ? UPDATE : DEPRECATED);
	}
}
