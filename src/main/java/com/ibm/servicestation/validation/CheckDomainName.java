package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Verifies valid domain name; this supports hostnames.
 * <p>
 * Domain names and hostnames can contain only dots, dashes, underscores and alphanumeric characters.
 * Leading or trailing spaces are not allowed.
 * </p>
 * <p>  
 * Domain names and hostnames can contain lowercase, uppercase, underscore, or hyphen
 * </p>
 * <p>
 * The decimal point (.) can be used as a separator for various levels of
 * the Domain Name Server (DNS) hierarchy
 * to separate domains and subdomains
 */

public class CheckDomainName extends InputValidator {
    static final String COPYRIGHT =
        "Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
        "Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
        "(C) Copyright Acme Corp. " + //$NON-NLS-1$
        "2011, 2019"; //$NON-NLS-1$

    private final static String BAD_DOMAINNAME =
        "Domain Name can only contain dots, underscores, dashes, letters, and digits. " +
        "No embedded spaces or consecutive periods are allowed."; //$NON-NLS-1$
    
    private static final String BAD_LEADING_SPACES = "No leading or trailing spaces are allowed."; //$NON-NLS-1$
    private static final CheckDomainName instance = new CheckDomainName();

    public static CheckDomainName instance()
    {
        return instance;
    }

	// @begin contract
	/**
	 * Precondition: The allowed characters for Domain are A-Z,a-z,0-9,.,-,_.
	 * Consecutive periods are not allowed.
	 * Postcondition: returns null when input parm domainName is valid Domain name.
	 * </p>
	 */
	// @end


    public String validate( String domainName, Locale locale )
    {
    	// Since we already do validation for hostnames, we call this method with hostnames as well.
    	
        // ensure no leading, trailing spaces
        if ( isLeadingTrailingSpaces( domainName ) )
            return BAD_LEADING_SPACES;

        int sz = domainName.length();
        // Starting with '\0' keeps the first character from counting as a repeat. Unlike
        // CheckHostname, leading or trailing dots and dashes are accepted here, so ".a-" passes.
        char last = '\0';
        for( int i = 0; i < sz; i++ ) {
            char ch = domainName.charAt( i );
            // Underscore is accepted along with dots and dashes, so hostnames like "my_host" pass
            // as domain names too.
            if( ch == '-' || ch == '_' || ch == '.' )
                ;	// ok
            else if( isAlphaNumeric( ch ) )
                ;	// ok
            else
                return BAD_DOMAINNAME;	// bad char

            // Runs only after the character has been accepted. So "a..b" fails here, while "a.b.c"
            // and a single leading dot do not.
            if( ch == '.' && last == '.' )
                return BAD_DOMAINNAME;	// no consecutive periods!

            last = ch;
        }
        return null;	// domain is clean
    }
}
