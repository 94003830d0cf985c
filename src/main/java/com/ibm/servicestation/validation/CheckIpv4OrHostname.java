package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Verifies valid IPv4 address or hostname; this is a convenience to the user
 * who may not know in advance which they'll need do fill out.
 *
 *  
 */
public class CheckIpv4OrHostname extends InputValidator {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
		"Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Corp. " + //$NON-NLS-1$
		"2011, 2019"; //$NON-NLS-1$

	private static final CheckIpv4OrHostname instance = new CheckIpv4OrHostname();

	public static CheckIpv4OrHostname instance() {
		return instance;
	}

	// @begin contract
	/**
	 * Precondition: IPV4 Address consists of four 8 bit numbers viz. 12.12.12.12
	 * Precondition: Host name cannot contain spaces.
	 * Precondition: The allowed characters for hostname are A-Z,a-z,0-9,.,-,_
	 * </p>
	 */
	// @end

	public String validate(String value, Locale locale) {

		// A null value passes without error.
		if (value != null) {
			int cnt = 0;

			// Only the trimmed value is classified. Counting stops at the first character that is
			// neither a digit nor a dot.
			String s = value.trim();
			int sz = s.length();
			for (int i = 0; i < sz; i++) {
				char c = s.charAt(i);
				if (c == '.' || Character.isDigit(c)) {
					cnt++;
				} else {
					break;
				}
			}

			// cnt equals sz only when every character is a digit or a dot. So "1.2.3" goes to the
			// IPv4 check and fails there, while "1.2.3.a" is checked as a hostname. A blank value
			// gives 0 == 0 and goes to the IPv4 check.
			if (cnt == sz) {
				// If its all digits and dots, validate as ipv4

				return CheckIpv4Address.instance().validate(value, locale);
			} else {
				return CheckHostname.instance().validate(value, locale);
			}
		} else {
			return null;
		}
	}
}
