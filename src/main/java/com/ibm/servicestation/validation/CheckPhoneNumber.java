package com.ibm.servicestation.validation;

import java.util.Locale;

import org.eclipse.osgi.util.NLS;

/**
 * Verifies valid phone number.
 *  
 */
public class CheckPhoneNumber extends AbstractCountryValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

    private static final int MIN_PHONE_CHARS = 5;
    private static final int MIN_PHONE_CHARS_US_CA = 10;

    private static final String BAD_PHONE =
	    "Please use letters, digits or the following characters: " + //$NON-NLS-1$
	    "* # , ; -"; //$NON-NLS-1$ 

    private static final String BAD_PHONE2 =
		"Phone numbers must contain at least {0} characters " + //$NON-NLS-1$
		"and no more than {1}."; //$NON-NLS-1$

	// @begin contract
	/**
	 * Precondition: phone number must contain at least 5 characters (10 for US
	 * and Canada) and no more than 30 characters.
	 * </p>
	 */
	// @end


    public String validate( String phone, Locale locale ) {
      
    	int sz = phone.length();
        for( int i = 0; i < sz; i++ ) {
            // Only letters, digits and the listed punctuation are accepted.
            char c = phone.charAt( i );

            // accepted regardless of country
            if( c == '*' || c == '#' || c=='-'|| c==';'|| c==','|| Character.isLowerCase( c ) || 
                       Character.isUpperCase( c ) || Character.isDigit(c))
                ;	// good
            else
                return BAD_PHONE;	// bad phone character
        }

        // Length counts every char, punctuation included. "555-1234" is 8, which passes the
        // general minimum of 5 but fails the US/Canada minimum of 10.
        int min = MIN_PHONE_CHARS;
        // A null or other country keeps the minimum of 5.
        if( US.equalsIgnoreCase( country ) || CA.equalsIgnoreCase( country ) )
            min = MIN_PHONE_CHARS_US_CA;

        int max = 30;
        
		// On failure the message carries the bounds, e.g. "at least 10 characters and no more than
		// 30."
		if( sz >= min && sz <= max )
            return null;	// must be good!
   
        else
            // too short or too long
            return NLS.bind(
                BAD_PHONE2,
                Integer.valueOf(min), Integer.valueOf( max ) );
	}
}
