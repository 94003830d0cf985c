package com.ibm.servicestation.validation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies valid postal code.
 *  
 */
public class CheckPostalCode extends AbstractCountryValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	
	private final static String  BAD_US_POSTAL_CODE =
		"Please use 5-character US postal code."; //$NON-NLS-1$

	private final static String  BAD_CA_POSTAL_CODE =
		"Please use 7-character Candian postal code in format ANA NAN where A is an upper case letter and N is a number."; //$NON-NLS-1$

	/** The state */
	private String state;

	/**
	 * Gets the state.
	 * 
	 * @return The state if set, otherwise null.
	 */
	public String getState() {
	    return state;
	}

	/**
	 * Sets the state.
	 * 
	 * @param state The state.
	 */
	public void setState(String state) {
	    this.state = state;
	}

	// @begin contract
	/**
	 * Precondition: The postal code for USA is 5 characters.
	 * Precondition: The postal code for CA is exact 7 characters in the format ANA NAN. Where A is an 
	 * upper case letter and N is a number (ex. A1B 2C3)
	 * </p>
	 */
	// @end

    public String validate( String postal, Locale locale )
    {
        int sz;
        
        // Exact, case-sensitive match: "us", "ca" or a null country skip all checks, and any
        // postal code passes.
        if (US.equals(country) ) {
            sz = postal.length();
            // US codes are checked for length only, so any five characters pass, letters included.
            if(sz != 5) {
                return BAD_US_POSTAL_CODE;	// bad postal
            }	   
        }
        
        else if (CA.equals(country)) {
        	// Only upper-case letters and a single space are allowed: "K1A 0B1" passes, while "k1a
        	// 0b1" and "K1A0B1" fail.
        	Pattern pattern = Pattern.compile("[A-Z][0-9][A-Z][ ][0-9][A-Z][0-9]"); //$NON-NLS-1$
            Matcher matcher = pattern.matcher(postal);
        	if (!matcher.matches()) {
        		return BAD_CA_POSTAL_CODE;
        	}
        }
        return null;	// postal code looks good
    }

}
