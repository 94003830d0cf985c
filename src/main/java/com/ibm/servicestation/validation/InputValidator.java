package com.ibm.servicestation.validation;

import java.util.Locale;

/**
 * Perform best practice validations on method input parameters.
 *
 */
public abstract class InputValidator {
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /**
     * Check if this is an alphanumeric charater.
     * 
     * @param c - the character
     * @return True if alphanumeric
     */
    public static boolean isAlphaNumeric(char c) {
        // Only lower-case letters, upper-case letters and digits in the Unicode sense count, so
        // accented letters and non-ASCII digits pass while letters with no case do not.
        return Character.isLowerCase(c) || Character.isUpperCase(c) || Character.isDigit(c);
    }

    /**
     * Check for leading or trailing spaces.
     * 
     * @param input Check this.
     * @return true if leading or trailing spaces.
     */
    public static boolean isLeadingTrailingSpaces(String input) {
        if (input != null) {
            // Only the ASCII space is checked; tabs and other whitespace do not count, and null
            // input returns false.
            if (input.startsWith(" ") || input.endsWith(" ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check for spaces.
     * 
     * @param input Check this.
     * @return true if the input contains any space.
     */
    public static boolean isSpaces(String input) {
        if (input != null) {
            // Null input, and whitespace other than the ASCII space such as tabs, return false.
            int spot = input.indexOf(" ");
            if (spot != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate the string.
     * 
     * @param input to validate
     * @return Null if input is valid.  Some other message if it is not.
     */
    public String validate(String input) {
        return this.validate(input, Locale.getDefault());
    }

    /**
     * Validate the string.
     * 
     * @param input to validate
     * @param loc the locale
     * @return Null if input is valid.  Some other message if it is not.
     */
    public abstract String validate(String input, Locale loc);
}
