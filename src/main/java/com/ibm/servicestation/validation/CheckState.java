/*
 * Checks a region code against a list read from a bundled resource, picking the US state list or
 * the Canadian province list from the inherited country field. validate rejects input that is not
 * two characters long before any file is read. isValidState reopens and scans the resource on
 * every call, so nothing is cached. A null return means the value is accepted, as it is for any
 * country other than US or CA.
 */
package com.ibm.servicestation.validation;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

public class CheckState extends AbstractCountryValidator {
    static final String COPYRIGHT = "Northwind Confidential\n"
            + "Technical Support Appliance Version 2 Release 5 Modification 0\n"
            + "(C) Copyright Northwind Ltd. 2011, 2019";

    private static Log logger = Log.getLog(CheckState.class);

    /**
     * Resource paths are resolved through Activator.getResourceUrl; a path that yields no URL
     * makes every two-letter code invalid.
     */
    private static final String US_STATE_FILENAME = "/data/us_states.txt";
    private static final String CA_PROVINCE_FILENAME = "/data/ca_provinces.txt";

    private static final String BAD_STATE = "Please use standard 2-letter US state abbrevation.";
    private static final String BAD_STATE2 = "Invalid 2-letter US state abbrevation.";
    private static final String BAD_PROVINCE = "Please use standard 2-letter Canadian province abbrevation.";
    private static final String BAD_PROVINCE2 = "Invalid 2-letter province Canadian abbrevation.";

    @Override
    public String validate(String value, Locale locale) {
        if ("US".equals(country)) {
            // value must not be null, since length() is called on it. An entry such as "NYC" stops
            // here with BAD_STATE.
            int sz = value.length();
            if (sz == 2) {
                if (!isValidState(US_STATE_FILENAME, value)) {
                        return BAD_STATE2;
                }
            } else {
                return BAD_STATE;
            }
        } else if ("CA".equals(country)) {
            int sz = value.length();
            if (sz == 2) {
                if (!isValidState(CA_PROVINCE_FILENAME, value)) {
                    return BAD_PROVINCE2;
                }
            } else {
                return BAD_PROVINCE;
            }
        }
        return null;
    }

    private static boolean isValidState(String file, String code) {
        URL url = Activator.getResourceUrl(file);
        if (url != null) {
            InputStream is = null;
            BufferedReader br = null;
            try {
                is = url.openStream();
                br = new BufferedReader(new InputStreamReader(is));
                String line;
                // Stays false through the header and turns true at the first line starting with
                // "*"; after that the else branch never runs, so it stays true. A list with no
                // such line matches nothing.
                boolean consume = false;;
                while ((line = br.readLine()) != null) {
                    if (consume) {
                        // Ignores case and surrounding spaces, so "ny" matches a line " NY ".
                        if (code.equalsIgnoreCase(line.trim())) {
                            return true;
                        }
                    } else {
                        consume = line.startsWith("*"); // skip until after the comment line.
                    }
                }
            } catch (IOException e) {
                // A read failure is only logged and falls through to false, so the code is
                // rejected.
                logger.debug("Error reading file: " + file, e);
            } finally {
                if (br != null) {
                    try { br.close(); } catch (IOException e1) {}
                }
                if (is != null) {
                    try { is.close(); } catch (IOException e1) {}
                }
            }
        }
        return false;
    }
}
