package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Status of a time block; the codes are CalendarView's TB_FREE, TB_BUSY and TB_BOOKED, and what
 * the server sends and receives as "status".
 */
public enum TimeBlockStatus {
	Free(0),
	Busy(1),
	Booked(2);

	private int value;
	private TimeBlockStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final SparseArray<TimeBlockStatus> lookup = new SparseArray<TimeBlockStatus>();

	static {
		for (TimeBlockStatus e : EnumSet.allOf(TimeBlockStatus.class)) {
			lookup.put(e.getValue(), e);
		}
	}

	/**
	 * Values outside Free..Booked throw IllegalArgumentException.
	 */
	public static TimeBlockStatus fromInteger(int intStatus) {
		if(intStatus < Free.getValue() || intStatus > Booked.getValue())
			throw new IllegalArgumentException("TimeBlockStatus: Invalid integer value provided.");
		return lookup.get(intStatus);
	}

}
