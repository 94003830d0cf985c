package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Checks that a value is not null or blank.
 * 
 * By itself, this is a very weak validation.  Use other validators that are
 * more specific to a particular field type.
 * 
 */
public class CheckRequired extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private static final String BAD = "Required field is blank."; //$NON-NLS-1$

	private static final CheckRequired instance = new CheckRequired();
	
	public static CheckRequired instance() {
		return instance;
	}
	
	// @begin contract
	/**
	 * Postcondition: returns null if value is not null and not empty and not all spaces
	 */
	// @end

	public String validate( String value, Locale locale ) {
		// trim removes every char up to U+0020, so input made only of tabs or newlines is blank. A
		// non-breaking space is not removed, so it counts as content.
		if ( value == null || "".equals(value.trim()) ) { //$NON-NLS-1$
			return BAD;
		}
		return null;
	}
}
