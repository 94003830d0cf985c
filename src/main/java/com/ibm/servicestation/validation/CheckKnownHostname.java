package com.ibm.servicestation.validation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Verifies if a hostname is known.
 * <p>
 * Note: Do NOT call method/refer to this class unless absolutely necessary, 
 * as this process is very slow.
 * </p>
 * 
 *  
 */
public class CheckKnownHostname extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private final static String BAD_HOSTNAME_RESOLVE =
		"The specified host name is not found."; //$NON-NLS-1$

	private static final CheckKnownHostname instance = new CheckKnownHostname();

	public static CheckKnownHostname instance() {
		return instance;
	}

	// @begin contract
	/**
	 * Precondition: Host name is known (can be resolved).
	 * Postcondition: returns null when input parm hname is valid Host name.
	 * </p>
	 */
	// @end

	public String validate(
		String hname,
		Locale locale) {

	    try {
			// Blocks on a name-service lookup, which is why this check is slow. A literal IP
			// address is only checked for format, and a null or empty name resolves to loopback
			// and passes. Only UnknownHostException is turned into a message.
			InetAddress.getByName(hname);
		} catch (UnknownHostException ex) {
			return BAD_HOSTNAME_RESOLVE; // unknown host
		}
		return null; // hostname is clean
	}
}
