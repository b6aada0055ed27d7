/*
 * Null-aware helpers for hash-code display and equality.
 */
package com.obmevel.util;

import java.text.DecimalFormat;

/**
 * Utility class for some general operations with objects.
 */
public class ObjectUtils {

	private static DecimalFormat hashCodeFormat;

	static {
		// Pads to at least seven digits: a hash of 42 becomes "0000042".
		hashCodeFormat = new DecimalFormat("#0000000");
	}

	public static String formatHashCode(Object obj) {
		return obj != null ? hashCodeFormat.format(obj.hashCode()) : null;
	}
	
	public static boolean compareObjects(Object obj1, Object obj2) {
		// Two nulls are equal; one null is not.
		return (obj1 == null && obj2 == null) ||
				(obj1 != null && obj2 != null && obj1.equals(obj2));
		
	}
}
