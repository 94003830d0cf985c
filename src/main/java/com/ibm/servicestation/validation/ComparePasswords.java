/*
 * Compares a password with the confirmation value stored by setCompareTo, which must be set before
 * validate runs.
 */
package com.ibm.servicestation.validation;

import java.util.Locale;

public class ComparePasswords extends InputValidator {
    static final String COPYRIGHT = "Northwind Confidential\n"
            + "Technical Support Appliance Version 2 Release 5 Modification 0\n"
            + "(C) Copyright Northwind Ltd. 2011, 2019";

    private static final String BAD_PASSWORDS = "Password and confirm password must be the same.";
    /**
     * The confirmation value; null until setCompareTo is called.
     */
    private String password2;

    public String getCompareTo() {
        return password2;
    }

    public void setCompareTo(String password) {
        this.password2 = password;
    }

    @Override
    public String validate(String password, Locale locale) {
        // Two nulls count as equal; a null on only one side fails, and equals makes the comparison
        // case-sensitive.
        if (password == null) {
            if (password2 != null) {
                // new value is null
                return BAD_PASSWORDS;
            }
        } else if (!password.equals(password2)) {
            return BAD_PASSWORDS;
        }

        return null;
    }
}
