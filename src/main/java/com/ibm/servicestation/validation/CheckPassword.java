package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Validates password.
 * <p>
 * Semicolons and slashes are prohibited password characters.
 * </p> 
 * <p>
 * Two validators are needed. The full <tt>validate</tt> routine is used when
 * password controls are enabled that require at least one alphabetic and one
 * non-alphabetic character.  <tt>validateInvalidChars</tt> is used otherwise, to validate the
 * password characters independently of having at least one of each alphas and
 * non-alphas.
 *  
 */
public class CheckPassword extends InputValidator {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
			"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Acme Corp. " + //$NON-NLS-1$
			"2011, 2019"; //$NON-NLS-1$

    private static final int MIN_PASSWORD_CHARS = 8;

    private static final String BAD_PASSWORD =
    	"Passwords have to be at least 8 characters " + //$NON-NLS-1$
	    "long and must contain at least one alphabetic " + //$NON-NLS-1$
	    "and one non-alphabetic character except semicolons and slashes."; //$NON-NLS-1$

    /** Regular expression that matches any string that includes a semicolon or slash */
    private static final String REGEX_BAD_CHARS = ".*(;|\\/).*"; //$NON-NLS-1$

    /** Message to be shown when a password includes an invalid character (a semicolon or slash) */
    private static final String BAD_PASSWORD_ILLEGAL_CHAR =
    	"Password cannot contain semicolons or slashes."; //$NON-NLS-1$

   	private static final CheckPassword instance = new CheckPassword();

    public static CheckPassword instance()
    {
        return instance;
    }

	// @begin contract
	/**
	 * Precondition: The password is at least 8 characters long.
	 * Precondition: The password must contain at least one alphabetic and one non-alphabetic 
	 * characters
	 * </p>
	 */
	// @end


   public String validate( String pw, Locale locale ) {
        
    	// Length is tested first, in UTF-16 chars, so a short "a;" gets BAD_PASSWORD rather than
    	// the semicolon message.
    	if( pw == null || pw.length() < MIN_PASSWORD_CHARS )
            return BAD_PASSWORD;	// bad password
    	
    	/*
    	 * Check for invalid characters in the password before doing anything else. 
    	 */ 
    	if ( pw.matches(REGEX_BAD_CHARS) ) {
    		// matches needs the whole string to match, so the leading and trailing ".*" let a ';'
    		// or '/' anywhere trigger this.
    		return BAD_PASSWORD_ILLEGAL_CHAR;
    	}

        // Only characters with case count as alphabetic. Digits, punctuation, spaces and caseless
        // letters all count as non-alphabetic. So "abcdefgh" fails and "abcdefg1" passes.
        boolean alpha = false;
        boolean nonalpha = false;

        int sz = pw.length();
        for( int i = 0; i < sz; i++ ) {
            char c = pw.charAt( i );
            if( Character.isUpperCase( c ) || Character.isLowerCase( c ) )
                alpha = true;
            else
                nonalpha = true;
        }
    
        if( alpha && nonalpha )
            return null;	// good password
    
        return BAD_PASSWORD;
     }
    
    
    /**
     * Validates password, ensuring the password only contains valid characters.
     * 
     */
    public String validateInvalidChars( String pw ) {
        
    	// Unlike validate, a null password passes here, and there are no length or mix rules.
    	if( pw == null ) {
    		return null;
    	}
    	
    	/*
    	 * Check for invalid character(s) in the password.
    	 */ 
    	String returnString = null;
    	
    	if ( pw.matches(REGEX_BAD_CHARS) ) {
    		// Need to replace the word "Password" with "Password/Passphrase" in the string.
    		returnString = BAD_PASSWORD_ILLEGAL_CHAR.replace("Password","Password/Passphrase"); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	
    	return(returnString);
    }
}
