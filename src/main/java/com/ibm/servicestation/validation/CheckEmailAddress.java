package com.ibm.servicestation.validation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies valid email address.
 *  
 */
public class CheckEmailAddress extends InputValidator {
    static final String COPYRIGHT =
        "Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
        "Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
        "(C) Copyright Acme Corp. " + //$NON-NLS-1$
        "2011, 2019"; //$NON-NLS-1$

    private static final String BAD_EMAIL_ADDRESS =
        "Email address format is incorrect or invalid characters used. " +
		"Format must be user@domain.subdomain."; //$NON-NLS-1$

    private static final String BAD_EMAIL_USER =
        "Email user cannot begin or end with a dot."; //$NON-NLS-1$
    
    private static final CheckEmailAddress instance = new CheckEmailAddress();

    public static CheckEmailAddress instance()
    {
        return instance;
    }

	// @begin contract
	/**
	 * Precondition: user portion of email address is 1 to 300 word characters or
	 *               any of !#$%&'+/=?^_`{|}~-. and may not begin or end with a dot.
	 * Precondition: domain portion of email address consists of at least two
	 *               dot-separated parts of word characters and dashes.
	 * </p>
	 */
	// @end


    public String validate( String emailAddress, Locale locale )
    {
    	String email = emailAddress.trim(); // ignore leading/trailing whitespace
    	
    	Pattern pattern = Pattern.compile(
    	   "[\\w!#$%&'+/=?^_`{|}~\\-\\.]{1,300}@([\\w\\-]+\\.)+[\\w\\-]+"); //$NON-NLS-1$

        Matcher matcher = pattern.matcher(email);
        
        if ( matcher.matches() == false ) {
            return BAD_EMAIL_ADDRESS;
        }

        // The user part may not begin or end with a dot
        pattern = Pattern.compile("[@]+");
        // Neither part of the pattern allows '@', so a matched address has exactly one. result[0]
        // is everything before it.
        String[] result = pattern.split(email);
        String user = result[0];
        if (user.startsWith(".") || user.endsWith(".")) {
        	return BAD_EMAIL_USER;
        }
    	
        return null;	// good email address
    }
    
}
