/*
 * Maps Business and Home to the codes 0 and 1 and to the strings "business" and "home". Any
 * out-of-range code or unrecognised string falls back to Business, so these conversions never
 * throw.
 */
package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

public enum LocationType {
	Business(0),
	Home(1);

	private static final String LOCATION_BUSINESS = "business";
	private static final String LOCATION_HOME = "home";

	private int value;
	private LocationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final SparseArray<LocationType> lookup = new SparseArray<LocationType>();

	static {
		for (LocationType e : EnumSet.allOf(LocationType.class))
			lookup.put(e.getValue(), e);
	}

	public static LocationType fromInteger(int i) {
		return ((i < Business.getValue() || i > Home.getValue()) ? Business : lookup.get(i));
	}

	/**
	 * Matching is exact and case-sensitive, so "Home" gives Business. Passing the output of
	 * toString back in always returns the same value.
	 */
	public static LocationType fromString(String value) {
		if(value == null || value.isEmpty()) return Business;	// default value
		else return value.equals(LOCATION_HOME) ? Home : Business;
	}

	@Override
	public String toString() {
		String s;
		switch(this) {
			case Home:
				s = LOCATION_HOME;
				break;
			case Business:
			default:
				s = LOCATION_BUSINESS;
				break;
		}
		return s;
	}
}
