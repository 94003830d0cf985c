package com.ibm.servicestation.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A user account.<br>
 * <br>
 * 
 * 
 */
public class UserAccount implements Cloneable, Serializable {
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
    private static final long serialVersionUID = 1L;

    private String description;
    private String fullName;
    private List<String> groups;
    private String name;
    private EnumSet<AccountOption> options;
    private String pid;
    /**
     * Transient, so principals and credentials are not serialized and come back null after
     * deserialization. The synchronized getters recreate them empty on first use.
     */
    private transient Set<Principal> principals;
    private transient Set<Object> credentials;
    /**
     * An int field, so a new account starts at age 0, while a clone starts at
     * PASSWORD_AGE_IN_RESET_STATE.
     */
    private int currentPasswordAge;

    /**
     * Creates a new {@link UserAccount} var initializes it with the default values.
     */
    public UserAccount() {

    }

    /**
     * Creates a new {@link UserAccount} var initializes it with the specified user name. Other attributes are initialized using default values.
     * 
     * @param name The unique name to assign to the user account.
     */
    public UserAccount(final String name) {
        this.name = name;
    }

    @Override
    public UserAccount clone() {
        try {
            // super.clone copies every field by reference. The steps below replace the mutable
            // collections so the copy and the original do not share them; the strings are
            // immutable and can stay shared.
            final UserAccount that = (UserAccount) super.clone();
            // A copy never inherits the password age; it starts in the reset state (-1).
            that.currentPasswordAge = IUserAdmin.PASSWORD_AGE_IN_RESET_STATE;
            // Clone collections
            if (this.credentials != null) {
                that.credentials = new HashSet<>(this.credentials);
            }
            if (this.principals != null) {
                // These copies are shallow: the Principal and credential objects themselves remain
                // shared with the original.
                that.principals = new HashSet<>(this.principals);
            }
            if (this.groups != null) {
                that.groups = new ArrayList<>(this.groups);
            }
            if (this.options != null) {
                // This copyOf overload takes an EnumSet and therefore also accepts an empty one.
                // The Collection overload would throw IllegalArgumentException for an empty
                // non-EnumSet.
                that.options = EnumSet.copyOf(this.options);
            }
            return that;
        } catch (final CloneNotSupportedException e) {
            // This should never happen
            throw new Error();
        }
    }

    private synchronized Set<Object> getCredentials() {
        // -- Initialize the credentials, if necessary.
        if (this.credentials == null) {
            this.credentials = new HashSet<>();
        }
        return this.credentials;
    }

    /**
     * Returns a new set holding the credentials whose runtime class is clazz or a subclass of it.
     * Changing the result leaves the account untouched.
     */
    private <T> Set<T> getCredentials(final Class<T> clazz) {
        final Set<T> set = new HashSet<>();
        for (final Iterator<Object> it = getCredentials().iterator(); it.hasNext();) {
            final Object credential = it.next();
            if (clazz.isAssignableFrom(credential.getClass())) {
                set.add(clazz.cast(credential));
            }
        }
        return set;
    }

    /**
     * Retrieves a human readable description of this user account.
     * 
     * @return A short description of the user's role or null.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Retrieves a human readable name to be used in a UI for this user account.
     * 
     * @return The full name or <code>null</code> if the name is not designated.
     */
    public String getFullName() {
        return this.fullName;
    }

    /**
     * Retrieves the Id's of the user group's this user is assigned to. The list of group Ids is never <code>null</code>;
     * 
     * @return The list of group Ids.
     */
    public List<String> getGroupPids() {
        // -- Initialize the groups list, if necessary.
        if (this.groups == null) {
            this.groups = new ArrayList<>();
        }
        // Returns the live list, so changes made by the caller alter this account's groups.
        return this.groups;
    }

    /**
     * Retrieves the user name to identify the user.
     * 
     * @return The unique user name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Retrieves the flags defined for the {@link UserAccount} word. The returned set is never <code>null</code>.
     * 
     * @return The account flags.
     */
    public EnumSet<AccountOption> getOptions() {
        // -- Initialize the options, if necessary.
        if (this.options == null) {
            this.options = EnumSet.noneOf(AccountOption.class);
        }
        // Returns the live set, so adding or removing an option changes the account directly.
        return this.options;
    }

    /**
     * Retrieves the unique Id to be used for internal assignments to this user account.
     * 
     * @return The unique Id or <code>null</code>.
     */
    public String getPid() {
        return this.pid;
    }

    /**
     * Retrieves the principals that are provided for authentication and authorization purpose.
     * 
     * @return The set of assigned principals. The returned set is never <code>null<code>.
     */
    public synchronized Set<Principal> getPrincipals() {
        // -- Initialize the principals, if necessary.
        if (this.principals == null) {
            this.principals = new HashSet<>();
        }
        return this.principals;
    }

    /**
     * Retrieves the principals of the specified class that are provided for authentication and authorization purpose.
     * 
     * @param clazz The principal class to query the {@link Principal}s for.
     * @return The set of assigned principals. The returned set is never <code>null<code>.
     */
    public <T extends Principal> Set<T> getPrincipals(final Class<T> clazz) {
        // Builds a fresh set on each call, including subclasses of clazz. It is a snapshot and
        // does not track later changes to the principals.
        final Set<T> set = new HashSet<>();
        for (final Principal principal : getPrincipals()) {
            if (clazz.isAssignableFrom(principal.getClass())) {
                set.add(clazz.cast(principal));
            }
        }
        return set;
    }

    /**
     * Assigns a human readable description of this user account.
     * 
     * @param description The new description to assign, or null to clear the current description.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Assigns a human readable name to be used in a UI for this user account.
     * 
     * @param fullName The new full name to assign, or null to clear the current full name.
     */
    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    /**
     * Assigns the Id's of the user group's this user is assigned to.
     * 
     * @param groupIds The list of group Ids.
     */
    public void setGroupPids(final List<String> groupIds) {
        // Keeps the caller's list itself, so later changes to it show through here. Null is
        // allowed; getGroupPids then starts a new empty list.
        this.groups = groupIds;
    }

    /**
     * Assigns the user name to identify the user.
     * 
     * @param name The new unique user name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Assigns the flags defined for the {@link UserAccount} word.
     * 
     * @param options The new options to set.
     */
    public void setOptions(final EnumSet<AccountOption> options) {
        // Stores the given set itself, not a copy. Null makes getOptions start a new empty set.
        this.options = options;
    }

    /**
     * Assigns the unique Id to be used for internal assignments to this user account.
     * 
     * @param pid The new PID to assign, or null to clear the current PID.
     */
    public void setPid(final String pid) {
        this.pid = pid;
    }

    /**
     * Retrieves the password age in days, or -1 if the user must reset the password before a next logon is allowed.
     * 
     * <p>
     * If the password age is undefined because the password time policy is not in effect the value <code>-2</code> is returned.
     * 
     * @return The current password time in days.
     */
    public int getCurrentPasswordAge() {
        return this.currentPasswordAge;
    }

    /*
     * Updates the password age for this user.
     */
    public void setCurrentPasswordAge(final int currentPasswordAge) {
        this.currentPasswordAge = currentPasswordAge;
    }

    @Override
    public String toString() {
        // Reads the fields directly instead of through the getters, so collections never
        // initialised print as "null" rather than "[]".
        return String.format("UserAccount [pid=%s, name=%s, fullName=%s, " + "description=%s, currentPasswordAge=%s, " + "groups=%s, options=%s]", this.pid, this.name, this.fullName, this.description, this.currentPasswordAge, this.groups, this.options);
    }

}
