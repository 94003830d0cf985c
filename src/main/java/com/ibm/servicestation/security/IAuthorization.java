package com.ibm.servicestation.security;

import java.security.AccessControlException;
import java.security.Permission;

/**
 * Implemented by an object that can decide whether a specific action representing by a {@link UserPermission} is authorized or not.<br>
 * <br>
 * 
 * 
 */
public interface IAuthorization {
    /**
     * Both methods answer the same question for the same permission: authorize reports a denial by
     * throwing AccessControlException, canAuthorize by returning false, so callers choose
     * exception flow or a plain test.
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    /**
     * Checks if an action represented by the specified permission is granted. In case the permission is not authorized an {@link AccessControlException} is thrown.
     * 
     * @param permission The permission representing the action to check the authorization for.
     */
    void authorize(Permission permission) throws AccessControlException;

    /**
     * Determines whether the action represented by the specified permission is granted.
     * 
     * @param permission The permission representing the action to check the authorization for.
     * @return True is the specified action is authorized, otherwise false.
     */
    boolean canAuthorize(Permission permission);
}
