package com.ibm.servicestation.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A user group.<br>
 * <br>
 * 
 * 
 */
public class UserGroup implements Cloneable, Serializable {
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
    private static final long serialVersionUID = 1L;

    /**
     * These collections stay null until a getter or setter touches them. The getters create empty
     * ones on demand, so callers never get null from a getter.
     */
    private EnumSet<AuthorityLevel> authorityLevels;
    private String description;
    private String name;
    private String pid;
    private List<String> scopesets;
    private List<String> users;

    /**
     * Creates a new uninitialized {@link UserGroup}.
     */
    public UserGroup() {
    }

    /**
     * Creates a new {@link UserGroup} and initializes its name and description.
     * 
     * @param name The name to use for the group.
     * @param desc The description to use for the group.
     */
    public UserGroup(final String name, final String desc) {
        this.name = name;
        setDescription(desc);
    }

    @Override
    public UserGroup clone() {
        try {
            // super.clone copies fields by reference. The mutable collections are replaced below,
            // while the immutable strings can stay shared.
            final UserGroup that = (UserGroup) super.clone();

            // Clone the mutable properties to prevent shared data problems later on.
            if (this.authorityLevels != null) {
                // This copyOf overload takes an EnumSet and therefore also accepts an empty one.
                // The Collection overload would throw on an empty non-EnumSet.
                that.authorityLevels = EnumSet.copyOf(this.authorityLevels);
            }
            if (this.scopesets != null) {
                that.scopesets = new ArrayList<>(this.scopesets);
            }
            if (this.users != null) {
                // The copies are shallow lists of PID strings. Unlike UserAccount.clone, there is
                // no password age to reset.
                that.users = new ArrayList<>(this.users);
            }

            return that;
        } catch (final CloneNotSupportedException e) {
            // This should never happen since we're Cloneable
            throw new Error();
        }
    }

    /**
     * Retrieves all authority levels that is available for this user group.
     * 
     * @return The set of authority levels. This set is never <code>null</code>.
     */
    public EnumSet<AuthorityLevel> getAuthorityLevels() {
        // Initialize the authority level set, if necessary.
        if (this.authorityLevels == null) {
            this.authorityLevels = EnumSet.noneOf(AuthorityLevel.class);
        }
        // Returns the live set, so changes made by the caller alter the group directly. The two
        // list getters below behave the same way.
        return this.authorityLevels;
    }

    /**
     * Retrieves the human readable description of this user group.
     * 
     * @return The description or null.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Retrieves the group's name uniquely identifying it within the user admin's database.
     * 
     * @return The group's name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Retrieves the unique group Id within the user admin's database.
     * 
     * @return The unique group Id as used internally.
     */
    public String getPid() {
        return this.pid;
    }

    /**
     * Retrieves the Pids identifying all assigned scope sets in the user admin's database.
     * 
     * @return The list of assigned scope set Pids. This list is never <code>null</code>.
     */
    public List<String> getScopeSetPids() {
        // Initialize the scope set list, if necessary.
        if (this.scopesets == null) {
            this.scopesets = new ArrayList<>();
        }
        return this.scopesets;
    }

    /**
     * Retrieves the Pids of all users assigned to this group.
     * 
     * @return The list of all assigned user Pids. This list is never <code>null</code>.
     */
    public List<String> getUserPids() {
        // Initialize the users list, if necessary.
        if (this.users == null) {
            this.users = new ArrayList<>();
        }
        return this.users;
    }

    /**
     * Assigns the set of all authority levels, this user group should provide.
     * 
     * @param levels The new set of authority levels.
     */
    public void setAuthorityLevels(final EnumSet<AuthorityLevel> levels) {
        // Stores the given set itself, not a copy. Null is allowed, and the getter then starts an
        // empty set again. The same holds for the two list setters below.
        this.authorityLevels = levels;
    }

    /**
     * Assigns the description of this user group.
     * 
     * @param description The description to set.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Assigns the group's name uniquely identifying it within the user admin's database. The group's name must not be <code>null</code> at the time the group becomes part of a user admin's
     * database.
     * 
     * @param name The name to set.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /*
     * Assigns the unique group Id within the user admin's database.
     */
    public void setPid(final String pid) {
        this.pid = pid;
    }

    /**
     * Assigns the set of all scope sets to be stored in the user admin's database.
     * 
     * @param scopesets The set of new scope sets.
     */
    public void setScopeSetPids(final List<String> scopesets) {
        this.scopesets = scopesets;
    }

    /**
     * Assigns the complete set of all assigned users to be stored in the user admin's database.
     * 
     * @param users The set of new users.
     */
    public void setUserPids(final List<String> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        // Prints the fields directly, so a collection never touched prints as "null" rather than
        // "[]".
        return String.format("Group [pid=%s, name=%s, description=%s, " + "scopesets=%s, authorityLevels=%s, " + "users=%s]", this.pid, this.name, this.description, this.scopesets, this.authorityLevels,
            this.users);
    }
}
