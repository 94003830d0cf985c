package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Checks a name to determine if it contains invalid characters.
 * 
 * This is used to ensure that the name meets minimal requirements.  There are
 * some checks not done that one might expect.  For instance, if every
 * character is a space.  To check for this, the call should also use the
 * CheckRequired() validation to ensure the caller has filled in the field.
 * 
 *  
 */
public class CheckName extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private static final String BAD_NAME =
		"Angle brackets are not allowed in field."; //$NON-NLS-1$

	private static final String BAD_LEADING_SPACES =
		"No leading or trailing spaces are allowed."; //$NON-NLS-1$

	private static final CheckName instance = new CheckName();

	public static CheckName instance() {
		return instance;
	}

	// @begin contract
	/**
	 * Precondition: name does not contain angle brackets
	 */
	// @end

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.servicestation.validation.InputValidator#validate(java.lang.String,
	 *      java.util.Locale)
	 */
	public String validate(String name, Locale locale) {
		// ensure no leading, trailing spaces
		if (isLeadingTrailingSpaces(name))
			return BAD_LEADING_SPACES;

		// Only '<' and '>' are rejected; anything else, including an all-space name, passes.
		int sz = name.length();
		for (int i = 0; i < sz; i++) {
			char c = name.charAt(i);
			// Leading and trailing spaces are checked first, so " <a" reports the spaces message,
			// not BAD_NAME.
			if (c == '<' || c == '>')
				return BAD_NAME;
		}
		return null;	// name looks ok
	}
}
