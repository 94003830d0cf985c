package com.ibm.servicestation.validation;

import java.util.Locale;
import java.util.Properties;

/**
 * Verifies proper setting of daylight saving adjustment.
 *  
 */
public class CheckDST extends InputValidator {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
	"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
	"(C) Copyright Acme Corp. " + //$NON-NLS-1$
	"2011, 2019"; //$NON-NLS-1$

	/** Title for automatic DST adjustment */
	public static final String AUTOMATIC = "auto"; //$NON-NLS-1$
	/** Title for manual DST adjustment */
	public static final String MANUAL = "manual"; //$NON-NLS-1$

	/**
	 * The two messages below are returned, not thrown. They are the only user-facing outcomes of
	 * validate; every other failure throws IllegalArgumentException.
	 */
	private static final String AUTOMATIC_UNSUPPORTED = "Automatic daylight saving time adjustment not observed at this GMT offset. Please select manual.";
	private static final String MANUAL_UNSUPPORTED = "Manual daylight saving time adjustment not observed at this GMT offset. Please select automatic.";

	/** The time zone ID */
	protected String tzid;

	/*
	 * Indicates that the time zone supports both auto and manual DST adjustment.
	 */
	private static final String BOTH = AUTOMATIC + " " + MANUAL; //$NON-NLS-1$

	/**
	 * Gets the time zone ID.
	 * 
	 * @return The time zone ID.
	 */
	public String getTimeZoneID() {
		return tzid;
	}

	/**
	 * Sets the time zone ID.
	 * 
	 * @param tzID The time zone ID.
	 */
	public void setTimeZoneID(String tzID) {
		tzid = tzID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.servicestation.validation.InputValidator#validate(java.lang.String,
	 *             java.util.Locale)
	 */
	public String validate(String dstManual, Locale locale) {

		// Without a time zone there is nothing to match the scheme against, so any dstManual value
		// passes, even one that would otherwise throw.
		if (tzid == null)
			return null; // no time zone selection; skip this validation

		// The table is rebuilt on every call, so edits in getTimeZoneInfo take effect without any
		// cache reset.
		Properties props = getTimeZoneInfo();
		if (props == null)
			throw new IllegalArgumentException(
					"Time zone info could not be obtained."); //$NON-NLS-1$

		// Lookup is an exact, case-sensitive match on the ID. Any ID not listed accepts both
		// schemes.
		String info = props.getProperty(tzid);
		if (info == null) // no properties match the time zone; skip this validation
			return null;

		// dstManual must be exactly AUTOMATIC or MANUAL; any other value, including null, throws.
		// The check is a substring test on the entry. BOTH is "auto manual", so it contains both
		// words, while an entry of MANUAL alone lacks "auto".
		if (AUTOMATIC.equals(dstManual)) {
			if (info.indexOf(AUTOMATIC) == -1)
				return AUTOMATIC_UNSUPPORTED;
		}
		else if (MANUAL.equals(dstManual)) {
			if (info.indexOf(MANUAL) == -1)
				return MANUAL_UNSUPPORTED;
		}
		else
			throw new IllegalArgumentException("Unknown adjustment scheme"); //$NON-NLS-1$

		return null;
	}

	/*
	 * Maps time zone IDs to the DST adjustment schemes they support.
	 */
	private Properties getTimeZoneInfo() {
		// Each value must be AUTOMATIC, MANUAL or BOTH, because validate only looks for those
		// words inside it.
		Properties p = new Properties();

		p.setProperty("GB", BOTH); //$NON-NLS-1$
		p.setProperty("CET", BOTH); //$NON-NLS-1$
		p.setProperty("EET", BOTH); //$NON-NLS-1$

		p.setProperty("Asia/Amman", BOTH); //$NON-NLS-1$
		p.setProperty("Asia/Jerusalem", BOTH); //$NON-NLS-1$
		p.setProperty("Africa/Nairobi", MANUAL); //$NON-NLS-1$
		p.setProperty("Iran", AUTOMATIC); //$NON-NLS-1$
		p.setProperty("Asia/Baku", BOTH); //$NON-NLS-1$

		p.setProperty("Asia/Kabul", MANUAL); //$NON-NLS-1$
		p.setProperty("Etc/GMT-5", MANUAL); //$NON-NLS-1$
		p.setProperty("Asia/Calcutta", MANUAL); //$NON-NLS-1$
		p.setProperty("Asia/Kathmandu", MANUAL); //$NON-NLS-1$
		p.setProperty("Etc/GMT-6", MANUAL); //$NON-NLS-1$
		p.setProperty("Asia/Rangoon", MANUAL); //$NON-NLS-1$
		p.setProperty("Asia/Jakarta", MANUAL); //$NON-NLS-1$
		p.setProperty("Asia/Taipei", MANUAL); //$NON-NLS-1$
		p.setProperty("Australia/Perth", MANUAL); //$NON-NLS-1$

		p.setProperty("Japan", MANUAL); //$NON-NLS-1$
		p.setProperty("Australia/Adelaide", BOTH); //$NON-NLS-1$
		p.setProperty("Australia/Sydney", BOTH); //$NON-NLS-1$
		p.setProperty("Etc/GMT-11", MANUAL); //$NON-NLS-1$
		p.setProperty("Pacific/Auckland", BOTH); //$NON-NLS-1$
		p.setProperty("Pacific/Fiji", BOTH); //$NON-NLS-1$
		p.setProperty("Pacific/Chatham", AUTOMATIC); //$NON-NLS-1$
		p.setProperty("Pacific/Tongatapu", MANUAL); //$NON-NLS-1$

		p.setProperty("Etc/GMT+12", MANUAL); //$NON-NLS-1$
		p.setProperty("US/Samoa", MANUAL); //$NON-NLS-1$
		p.setProperty("HST", MANUAL); //$NON-NLS-1$

		p.setProperty("US/Alaska", BOTH); //$NON-NLS-1$

		p.setProperty("PST8PDT", BOTH); //$NON-NLS-1$

		p.setProperty("MST7MDT", BOTH); //$NON-NLS-1$

		p.setProperty("Mexico/BajaSur", BOTH); //$NON-NLS-1$

		p.setProperty("CST6CDT", BOTH); //$NON-NLS-1$

		p.setProperty("Mexico/General", BOTH); //$NON-NLS-1$

		p.setProperty("EST5EDT", BOTH); //$NON-NLS-1$

		p.setProperty("America/Havana", BOTH); //$NON-NLS-1$
		p.setProperty("Canada/Atlantic", BOTH); //$NON-NLS-1$
		p.setProperty("Chile/Continental", BOTH); //$NON-NLS-1$
		p.setProperty("Brazil/West", BOTH); //$NON-NLS-1$
		p.setProperty("America/Asuncion", BOTH); //$NON-NLS-1$
		p.setProperty("Canada/Newfoundland", AUTOMATIC); //$NON-NLS-1$

		p.setProperty("America/Buenos_Aires", BOTH); //$NON-NLS-1$
		p.setProperty("Brazil/East", BOTH); //$NON-NLS-1$
		p.setProperty("America/Montevideo", BOTH); //$NON-NLS-1$
		p.setProperty("Etc/GMT+2", MANUAL); //$NON-NLS-1$
		p.setProperty("Atlantic/Azores", BOTH); //$NON-NLS-1$

		return p;
	}

}
