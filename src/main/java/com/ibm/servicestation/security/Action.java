package com.ibm.servicestation.security;

/**
 * The actions that can be performed on the build-in TSA2 resources.<br>
 * <br>
 * 
 * 
 */
public enum Action {
    /**
     * The right to create a new resource.
     */
    CREATE,
    /**
     * The right to view/get some data.
     */
    READ,
    /**
     * The right to modify/set some data.
     */
    UPDATE,
    /**
     * The right to delete a resource.
     */
    DELETE,
    /**
     * The right to execute some functionality.
     */
    EXECUTE;

    /**
     * EnumSet iterates in declaration order, so reordering these constants changes the text
     * UserPermission.getActions produces, for example "READ,EXECUTE".
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
}
