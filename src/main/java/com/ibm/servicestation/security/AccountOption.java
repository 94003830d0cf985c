package com.ibm.servicestation.security;

/**
 * This enum stores various flags to be provided for a {@link UserAccount}.<br>
 * <br>
 * 
 * 
 */
public enum AccountOption {
    /**
     * Flag to set if the user account is disabled.
     */
    ACCOUNT_DISABLED,
    /**
     * Flag to set if the user must change his password at the next logon.
     */
    USER_MUST_CHANGE_PASSWORD,
    /**
     * Flag to set if the user cannot change his password at all.
     */
    USER_CANNOT_CHANGE_PASSWORD;

    /**
     * Enum constants must precede all other members, so this field has to stay after the semicolon
     * that ends the constant list.
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
}
