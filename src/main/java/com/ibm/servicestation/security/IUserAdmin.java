package com.ibm.servicestation.security;

import java.util.List;

/**
 * The TSA's user admin service can be used to fetch or change the user accounts, groups and additional authorization information.
 *
 */
public interface IUserAdmin {
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    /**
     * Sentinel age meaning the password must be reset before the next logon is allowed.
     * UserAccount.clone puts every copy into this state.
     */
    static final int PASSWORD_AGE_IN_RESET_STATE = -1;
    /**
     * Sentinel for when the password time policy is not in effect, so no age in days exists. Both
     * sentinels are negative and cannot clash with a real age, which starts at zero.
     */
    static final int PASSWORD_AGE_IS_NOT_AVAILABLE = -2;
    /**
     * Limit in days, the unit of a password age. The sentinels -1 and -2 are always below 80, so a
     * plain greater-or-equal test never flags a reset or unavailable age.
     */
    static final int PASSWORD_AGE_WARNING_LIMIT = 80;

    /**
     * Adds a new user to the user admin's database.
     * 
     * @param user The user account definition to add. It must provide a unique name.
     * @param password The password to use for that account.
     * @throws PolicyException Throws if the specified user name or password is not allowed for a particular reason.
     */
    void addUser(UserAccount user, String password) throws PolicyException;

    /**
     * Adds a new group to the user admin's database.
     * 
     * @param group The group definition to add. It must provide a unique name.
     */
    void addGroup(UserGroup group);

    /**
     * Deletes the specified user account from the user admin's database.
     * 
     * @param user The user account definition to delete. The unique name must match an existing account.
     */
    void deleteUser(UserAccount user);

    /**
     * Deletes the specified group from the user admin's database.
     * 
     * @param group The group definition to delete. The unique name must match an existing group.
     */
    void deleteGroup(UserGroup group);

    /**
     * Retrieves the authorization object for the specific user account.
     * 
     * @param user The user to create the authorization object.
     * @return The prepared authorization object.
     */
    IAuthorization getAuthorization(UserAccount user);

    /**
     * Creates authorization object for the specified user account if the credentials provided are valid, otherwise a {@link SecurityException} will be thrown.
     * 
     * @param user The user account.
     * @param password The password to verify the credential.
     * @return The prepared authorization object.
     * @throws SecurityException If the specified credential is not valid.
     */
    IAuthorization getAuthorization(UserAccount user, String password) throws SecurityException;

    /**
     * Retrieves the {@link UserAccount} for a user name, or <code>null</code> is there is no matching account.
     * 
     * @param name The user name to search for.
     * @return The user account or null.
     */
    UserAccount getUserByName(String name);

    /**
     * Retrieves the {@link UserAccount} for a user PID, or <code>null</code> is there is no matching account.
     * 
     * @param pid The user PID to search for.
     * @return The user account or null.
     */
    UserAccount getUserByPid(String pid);

    /**
     * Retrieves the {@link UserGroup} for a group PID, or <code>null</code> is there is no matching group.
     * 
     * @param pid The group PID to search for.
     * @return The user group or null.
     */
    UserGroup getGroupByPid(String pid);

    /**
     * Retrieves the user accounts in the user repository.
     * 
     * @return The list of known user accounts.
     */
    List<UserAccount> getUsers();

    /**
     * Retrieves the user groups in the user repository.
     * 
     * @return The list of known user groups.
     */
    List<UserGroup> getGroups();

    /**
     * Replaces an existing user account with the specified account definition. The account must match the unique Id of an existing user account.
     * 
     * @param user The account definition to replace an existing one.
     * @throws PolicyException Throws if the specified user name or password is not allowed for a particular reason.
     */
    void updateUser(UserAccount user, String newPassword, boolean mustChangePassword, boolean cannotChangePassword, boolean accountDisabled) throws PolicyException;

    /**
     * This overload takes no password or flags. Unlike the other overload it does not declare
     * PolicyException. That exception is unchecked, so neither overload forces a caller to catch
     * it.
     */
    void updateUser(UserAccount user);

    /**
     * Replaces an existing user group with the specified group definition. The group must match the unique Id of an existing user group.
     * 
     * @param group The group definition to replace an existing one.
     */
    void updateGroup(UserGroup group);

}
