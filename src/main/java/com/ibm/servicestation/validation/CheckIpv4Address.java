/*
 * Checks that text is a dotted IPv4 address, returning null when it is and otherwise the message
 * for the first failed check. Checks run in a fixed order: spaces, leading dot, trailing dot,
 * four-token count, then each token's integer range; one shared instance serves all callers.
 */
package com.ibm.servicestation.validation;

import java.util.Locale;

public class CheckIpv4Address extends InputValidator {
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    // Bad ip address error messages.
    private static final String BAD_IP = "Not a valid IP address.";
    private static final String BAD_IP2 = "IP address must consist of only four integers separated by dots.";
    private static final String BAD_IP3 = "Bytes in IP address must be in the range 0-255.";
    private static final String BAD_IP4 = "An IP address cannot start with a \".\"";
    private static final String BAD_IP5 = "An IP address cannot end with a \".\"";
    private static final String BAD_SPACES = "No spaces are allowed.";

    // Singleton.
    private static final CheckIpv4Address instance = new CheckIpv4Address();

    public static CheckIpv4Address instance() {
        return instance;
    }

    @Override
    public String validate(String input, Locale loc) {
        String msg = null; // valid input

        // Check for spaces.
        if (isSpaces(input)) {
            msg = BAD_SPACES;
        }
        else if (input.startsWith(".")) {
            msg = BAD_IP4;
        }
        else if (input.endsWith(".")) {
            msg = BAD_IP5;
        }

        // Check the format of the ip address string.
        else {
            // An empty token, as in "1..2.3", stays in the array and later fails parsing with
            // BAD_IP2.
            String[] tokens = input.split("\\.");
            if (tokens.length != 4) {
                msg = BAD_IP;
            }
            else {
                int num;
                for (String token : tokens) {
                    num = -1;
                    try {
                        num = Integer.parseInt(token);    
                    }
                    catch (Exception e) {
                        msg = BAD_IP2;
                        break;
                    }
                    // Signed tokens parse too, so "-1" reaches this check, and "256" fails here
                    // with BAD_IP3; leading zeros like "010" are accepted as 10.
                    if ((num < 0) || (num > 255)) {
                        msg = BAD_IP3;
                        break;
                    }
                }
            }
        }

        return msg;
    }
}
