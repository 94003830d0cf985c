/*
 * Accepts a time only if it is exactly hh:mm:ss with two digits per field and also parses under a
 * strict HH:mm:ss format; null means valid, and every failure returns the same message.
 */
package com.ibm.servicestation.validation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckTime extends InputValidator {
    static final String COPYRIGHT = "Northwind Confidential\n"
            + "Technical Support Appliance Version 2 Release 5 Modification 0\n"
            + "(C) Copyright Northwind Ltd. 2011, 2019";

    private static final String BAD_SHORT_FORMAT = "Not a valid time. Must be in the form of: hh:mm:ss";

    private static final String PATTERN = "HH:mm:ss";

    @Override
    public String validate(String value, Locale locale) {
        // The regex fixes the shape, so "7:05:00" fails here; the strict parse then rejects
        // out-of-range fields such as "24:00:00" or "12:60:00".
        Pattern p = Pattern.compile("\\d{2}:\\d{2}:\\d{2}");
        Matcher m = p.matcher(value);
        if (m.matches()) {
            DateFormat df = null;
            if (locale == null) {
                df = new SimpleDateFormat(PATTERN);
            } else {
                df = new SimpleDateFormat(PATTERN, locale);
            }
            df.setLenient(false);
            try {
                df.parse(value);
            } catch (ParseException e) {
                return BAD_SHORT_FORMAT;
            }
        } else {
            return BAD_SHORT_FORMAT;
        }
        return null;
    }
}
