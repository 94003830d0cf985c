package com.ibm.servicestation.validation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies valid short format date.
 * 
 *  
 */

public class CheckDate extends InputValidator {

    static final String COPYRIGHT =
        "Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
        "Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
        "(C) Copyright Acme Corp. " + //$NON-NLS-1$
        "2011, 2019"; //$NON-NLS-1$

    private final static String BAD_SHORT_FORMAT =
        "Not a valid date. Must be in the form of: mm/dd/yyyy" ; //$NON-NLS-1$

    private final static String FORMAT = "MM/dd/yyyy" ; //$NON-NLS-1$

	// @begin contract
	/**
	 * Precondition: date must be in form: mm/dd/yyyy.  mm and dd are two
	 * digits each.  All dates must be numeric.
	 * 
	 */
	// @end


    public String validate( String date, Locale locale )
    {
        // Month and day need exactly two digits and the year four. So "1/2/2020" is rejected here
        // before any parsing is tried.
        Pattern pattern = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})"); //$NON-NLS-1$
        Matcher matcher = pattern.matcher(date);
        try
        {
            if (!matcher.matches()) {
                return BAD_SHORT_FORMAT;
            }
        }
        catch (Exception e)
        {
            return BAD_SHORT_FORMAT;
        }
            
       // Check for valid date    
        DateFormat df = null;
        // A null locale falls back to the default-locale constructor.
        if( locale == null )
            df = new SimpleDateFormat( FORMAT );
        else
            df = new SimpleDateFormat( FORMAT, locale );
        // Strict parsing rejects impossible dates such as "02/30/2020". Lenient parsing would roll
        // that into March and accept it.
        df.setLenient(false);
        try
        {
            df.parse(date);
        }
        catch (ParseException e)
        {
            return BAD_SHORT_FORMAT;
        }
           
        return null;	// good date
    }
}
