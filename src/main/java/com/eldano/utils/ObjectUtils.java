package com.eldano.utils;

import java.util.ArrayList;

/**
 * Null-safe equality tests used by the models' contentIsEqual.
 */
public class ObjectUtils {

	/**
	 * Tests two objects for equality; two nulls are equal.
	 */
	public static boolean objectEquals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Tests two lists for the same elements in the same order; two nulls are equal.
	 */
	public static <T> boolean arrayListEquals(ArrayList<T> a, ArrayList<T> b) {
		return objectEquals(a, b);
	}
}
