package com.ibm.servicestation.validation;

import java.util.Locale;

import org.eclipse.osgi.util.NLS;

/**
 * Verifies if an input value falls between a specified range.
 *  
 */
public class CheckRange extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private final static String  BAD_RANGE =
		"Please enter a value between {0} and {1}."; //$NON-NLS-1$

	/**
	 * The beginning value of the range.
	 */
	private long begin;

	/**
	 * The ending value of the range.
	 */
	private long end;

	// @begin contract
	/**
	 * Precondition: The input value must be numeric data
	 * Precondition: The input value must fall within the specified range
	 * </p>
	 */
	// @end


	/**
	 * Default constructor; the range is set through the setters.
	 */
	public CheckRange() { }

	/**
	 * Constructor.
	 * 
	 * @param begin The beginning value of the range.
	 * @param end The ending value of the range.
	 */
	public CheckRange( long begin, long end ) {
		this.begin = begin;
		this.end = end;
	}

	/**
	 * Gets the beginning of value of the range.
	 */
	public long getBegin() {
	    return begin;
	}

	/**
	 * Gets the ending value of the range.
	 */
	public long getEnd() {
	    return end;
	}

	/**
	 * Convenience routine for parsing a long value.
	 * 
	 * @param v The string representation of the long value.
	 * @param def The value that is used if the string cannot be parsed. 
	 * 
	 * @return The value.
	 */
	private long parse(String v, long def) {
	    // Unparseable text, including null, " 5" and values beyond the long range, falls back to
	    // def. The string setters pass 0, so setBegin("abc") makes the bound 0.
	    try {
	       return Long.parseLong(v);
	    }
	    catch (NumberFormatException e) {
	        return def;
	    }
	}

	/**
	 * Sets the beginning of value of the range.
	 */
	public void setBegin( long begin ) {
	    this.begin = begin;
	}

	/**
	 * Sets the beginning of value of the range.
	 */
	public void setBegin( String begin ) {
	    this.setBegin( parse(begin, 0));
	}

	/**
	 * Sets the ending value of the range.
	 */
	public void setEnd( long end ) {
	    this.end = end;
	}

	/**
	 * Sets the ending value of the range.
	 */
	public void setEnd( String end ) {
	    this.setEnd( parse(end, 0));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.servicestation.validation.InputValidator#validate(java.lang.String, java.util.Locale)
	 */
	public String validate( String value, Locale locale ) {
		// Empty input passes; pair this with CheckRequired when a value is mandatory.
		if( value == null || value.length() == 0 )
			return null;

		// Bounds may be given in either order: begin 10 and end 1 check 1 to 10 and report
		// "between 1 and 10".
		long min = Math.min(begin, end);		// in case the begin & end were swapped
		long max = Math.max(begin, end);

		try {
			// Non-numeric text, surrounding spaces and overflow all throw here and end with the
			// same range message as an out-of-range number.
			long v = Long.parseLong( value );
			if( min <= v && v <= max )
				return null;
		} catch( NumberFormatException ex ) {
		} 
        return NLS.bind(BAD_RANGE, Long.valueOf(min), Long.valueOf(max));
	}
}
