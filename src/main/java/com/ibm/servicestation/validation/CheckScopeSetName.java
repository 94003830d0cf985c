package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Checks that a scope set name contains no forward slash or backslash.
 * 
 */
public class CheckScopeSetName extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private static final String BAD = "Scope set name cannot contain forward slash or backslash."; //$NON-NLS-1$
	private static final String SLASH = "/"; //$NON-NLS-1$
	private static final String BACKSLASH = "\\"; //$NON-NLS-1$

	private static final CheckScopeSetName instance = new CheckScopeSetName();

	public static CheckScopeSetName instance() {
		return instance;
	}

	// @begin contract
	/**
	 * Postcondition: returns null if value does not contain forward slash or backslash
	 */
	// @end

	public String validate( String value, Locale locale ) {
		// Either slash anywhere is rejected: "a/b" and "a\b" both fail. BACKSLASH is one
		// character, not two.
		if ( value.contains(SLASH) || value.contains(BACKSLASH)	) {
			return BAD;
		}
		return null;
	}
}
