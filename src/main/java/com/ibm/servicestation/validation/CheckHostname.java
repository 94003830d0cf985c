package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Verifies valid hostname; hostnames are a subset of all domain names, so we actually don't
 * check domain names at all.
 * <p>
 * Hostnames can contain only dots, dashes, underscores and alphanumeric characters.
 * Spaces are not allowed.
 * A hostname cannot end with a dot(.) or dash(-).
 * </p>
 *  
 */
public class CheckHostname extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private final static String BAD_HOSTNAME =
		"Host name can only contain dots, dashes, letters, and digits."; //$NON-NLS-1$

	private final static String BAD_HOSTNAME2 =
		"Host name must begin with a letter or digit."; //$NON-NLS-1$

	private final static String BAD_HOSTNAME3 =
		"Host name cannot end with a \".\" or \"-\"."; //$NON-NLS-1$

	private final static String BAD_SPACES =
		"No spaces are allowed."; //$NON-NLS-1$

	private final static String BAD_PERIODS =
		"No consecutive periods are allowed."; //$NON-NLS-1$

	private static final CheckHostname instance = new CheckHostname();

	public static CheckHostname instance() {
		return instance;
	}

	// @begin contract
	/**
	 * Precondition: Host name cannot contain spaces.
	 * Precondition: The first character of host name must be A-Z,a-z,0-9 (no punctuation allowed)
	 * Precondition: The allowed characters for the remainder of host name are A-Z,a-z,0-9,.,-,_
	 * Precondition: Consecutive periods are not allowed.
	 * Precondition: The hostname cannot end with . or -
	 * </p>
	 */
	// @end

	public String validate(String hname, Locale locale) {

		// Spaces are checked first, so "a b." reports BAD_SPACES rather than the trailing-dot
		// message.
		if (isSpaces(hname)) {
			return BAD_SPACES;
		}

		// The first character must be a letter or digit, so "-host", "_host" and ".host" all get
		// BAD_HOSTNAME2.
		if (hname.length() == 0) {
			return BAD_HOSTNAME2;
		}
		char c = hname.charAt(0);
		if (!isAlphaNumeric(c)) {
			// may not start with punctuation or whitespace
			return BAD_HOSTNAME2; // bad char
		}

		int sz = hname.length();

		// Checked before the character scan, so "host!." gets BAD_HOSTNAME3 rather than
		// BAD_HOSTNAME.
		if (hname.endsWith(".") || hname.endsWith("-")) { //$NON-NLS-1$
			return BAD_HOSTNAME3;
		}

		char last = '\0';
		for (int i = 0; i < sz; i++) {
			char ch = hname.charAt(i);
			if (ch == '_' || ch == '-' || ch == '.')
				; // ok

			else if (isAlphaNumeric(ch))
				; // ok

			else { // bad char
				return BAD_HOSTNAME;
			}

			// "a..b" gets BAD_PERIODS; a single dot between labels is fine.
			if (ch == '.' && last == '.') {
				// no consecutive periods are allowed
				return BAD_PERIODS;	
			}

			last = ch;

		}
		return null; // hostname is clean
	}
}
