package com.ibm.servicestation.utils;

/**
 * String supporting methods.
 */
public class StringHelper {
	static final String COPYRIGHT =
		"IBM Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright IBM Corp. 2011, 2022";
	public static String EMPTY = "";
	
	  /**
	 * Concatenate the specified objects into a string.
	 */
	public static String concat(Object[] objs) {
	return concat(objs, null);
	}

	  /**
	 * Concatenate the specified objects into a string.
	 */
	public static String concat(Object[] objs, String separator) {
	  // A null array gives null, not an empty string. A null separator means no separator at all.
	  if (objs == null)
	      return null;
	  if (separator == null)
	      separator = EMPTY;
	  int i = 0;
	  StringBuilder sb = new StringBuilder();
	  for (final Object obj : objs) {
	      // Separators go only between elements, and null elements add nothing: {"a", null, "b"}
	      // with "," gives "a,,b".
	      if (i > 0)
	          sb.append(separator);
	      if (obj != null)
	          sb.append(obj);
	      i++;
	  }
	  return sb.toString();
	}

	  /** Checks if a string is empty.  
	 * This returns true if the string is null, empty or contains only whitespace,
	 * false if it contains at least one non-space character.
	 * @param value string to check
	 * @return true if the string is empty
	 */
	public static boolean isEmpty(String value) {
		// Whitespace-only input counts as empty because of trim().
		return value == null || "".equals(value.trim());
	}

	  /**
	 * Creates a password in the format *****, of same length, for display purposes.
	 * @param pw the password
	 * @return the masked password, or null if pw is null.
	 */
	public static String password(String pw) {
		if (pw != null) {
			int sz = pw.length();
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < sz; i++) {
				s.append("*");
			}
			return s.toString();
		}
		return null;
	}

	public static final boolean equalsWithNulls(Object a, Object b) {
		if (a == b) {
			return true;
		} else if ((a ==null) || (b==null)) {
			return false;
		} else {
			return a.equals(b);
		}
	}
	
	public static final boolean isNotBlank(String a) {
		// Unlike isEmpty, no trim happens here, so " " counts as not blank.
		if (a == null || a.isEmpty()) {
			return false;
		}
		return true;
	}
	public static final String[] strToArray(String... string) {
		return string;
	}
}
