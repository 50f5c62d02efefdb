/*
 * Maps the Business, Schedule and Calendar modes to the codes 0, 1 and 2 through a SparseArray
 * built when the class loads. fromInteger throws IllegalArgumentException for any code outside 0
 * to 2 rather than returning null.
 */
package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

public enum ScheduleMode {
	Business(0),
	Schedule(1),
	Calendar(2);

	private int value;
	private ScheduleMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final SparseArray<ScheduleMode> lookup = new SparseArray<ScheduleMode>();

	static {
		for (ScheduleMode e : EnumSet.allOf(ScheduleMode.class)) {
			lookup.put(e.getValue(), e);
		}
	}

	public static ScheduleMode fromInteger(int intMode) {
		if(intMode < Business.getValue() || intMode > Calendar.getValue())
			throw new IllegalArgumentException("ScheduleMode: Invalid integer value provided.");
		return lookup.get(intMode);
	}

}
