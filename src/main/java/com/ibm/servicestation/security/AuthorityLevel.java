package com.ibm.servicestation.security;

/**
 * The build-in TSA2 authentication levels.<br>
 * <br>
 * 
 * 
 */
public enum AuthorityLevel {

    /**
     * The full administrative rights for the whole TSA2.
     */
    ADMINISTRATOR,

    /**
     * Authorized for the regular building block discovery.
     */
    DISCOVERY,

    /**
     * Restricted Visitor role.
     */
    VISITOR;

    /**
     * Reordering these constants changes their ordinals and with them the order in which an
     * EnumSet of levels iterates and prints.
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
}
