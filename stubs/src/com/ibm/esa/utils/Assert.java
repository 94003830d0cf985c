/*
 * Stand-in for the service agent program's utility class Assert (not available here): only the
 * null check that utils/NetHelper calls.
 */
package com.ibm.esa.utils;

public final class Assert {

	private Assert() {
	}

	/**
	 * @throws IllegalArgumentException if object is null
	 */
	public static void isNotNull(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("null argument");
		}
	}
}
