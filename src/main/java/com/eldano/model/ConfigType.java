/*
 * Maps the Live, Demo and Test configurations to the integer codes 0, 1 and 2. A SparseArray is
 * filled once when the class loads, and fromInteger throws IllegalArgumentException for any code
 * outside 0 to 2.
 */
package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

public enum ConfigType {
	
	Live(0),
	Demo(1),
	Test(2);

	private int value;
	private ConfigType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final SparseArray<ConfigType> lookup = new SparseArray<ConfigType>();

	static {
		for (ConfigType e : EnumSet.allOf(ConfigType.class)) {
			lookup.put(e.getValue(), e);
		}
	}

    public static ConfigType fromInteger(int i) {
		if(i < Live.getValue() || i > Test.getValue()) throw new IllegalArgumentException("Invalid integer value provided.");
		return lookup.get(i);
	}
	
}
