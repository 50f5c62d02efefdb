package com.eldano.model;

import java.util.Comparator;

/**
 * Orders time blocks, and so appointments, by their start.
 */
public class TimeBlockComparator implements Comparator<TimeBlock> {

	@Override
	public int compare(TimeBlock lhs, TimeBlock rhs) {
		return lhs.start.compareTo(rhs.start);
	}
}
