package com.ibm.servicestation.security;

import java.io.Serializable;
import java.security.Permission;
import java.util.EnumSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A {@link Permission} that grants or denies the access to a specific resource identified by a path. The segments "*" and "-" of the path act as wildcards.
 */
public class UserPermission extends Permission implements Serializable {
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
    private static final long serialVersionUID = 1L;

    public static final String NONE = "<<NONE>>";

    /**
     * The actions allowed for this permission. The actionset is neither <code>null</code> nor empty.
     */
    private EnumSet<Action> actions;

    /**
     * Eclipse IPath segments carry no separators. For example, "/admin/accounts" gives ["admin",
     * "accounts"], and "/" gives an empty array.
     */
    private String[] segments;

    /**
     * Creates a new {@link UserPermission} with the specified path and allowed actions.
     * 
     * @param path The path of this permission to create. It must not be <code>null</code>.
     * @param action The allowed action that is implied by the specified name
     * @param others Additional allowed actions that can be performed using the current permission.
     * @throws IllegalArgumentException The action is <code>null</code>.
     */
    private UserPermission(final IPath path, final Action action, final Action... others) throws IllegalArgumentException {
        // The permission name is the portable form of the parsed path, not the raw string passed
        // in.
        super(path.toPortableString());
        // A null action is refused, so at least one action is always stored and the set is never
        // empty.
        if (action == null) {
            throw new IllegalArgumentException("Bad actions");
        }

        this.segments = path.segments();
        // others is null only when a null array is passed explicitly; with no extra actions,
        // varargs supply an empty array. Duplicates collapse in the set. A null element inside
        // others makes EnumSet.of throw NullPointerException.
        if (others == null) {
            this.actions = EnumSet.of(action);
        } else {
            this.actions = EnumSet.of(action, others);
        }

    }

    /**
     * Creates a new {@link UserPermission} that means EXECUTE for the specified <code>name</code>.
     * 
     * @param name The name to attach the permission to. It must not be <code>null</code>.
     */
    public UserPermission(final String name) {
        // A permission built from a name alone stands for EXECUTE.
        this(name, Action.EXECUTE);
    }

    /**
     * Creates a new {@link UserPermission} with the specified name and allowed actions.
     * 
     * <p>
     * The name is also called <em>target name</em> of this {@link UserPermission} which identifies the resources to be included in the permission checking policy.
     * 
     * @param name The name of this permission to create. It must not be <code>null</code>.
     * @param action The allowed action that is implied by the specified name
     * @param others Additional allowed actions that can be performed using the current permission.
     * @throws IllegalArgumentException The action is <code>null</code>.
     */
    public UserPermission(final String name, final Action action, final Action... others) throws IllegalArgumentException {
        this(new Path(name), action, others);
    }

    /*
     * Determines whether the action set <code>a</code> implies the action set <code>b</code>.
     */
    private boolean actionsImply(final EnumSet<Action> a, final EnumSet<Action> b) {
        if ((a == null) || (b == null)) {
            // A missing action set implies nothing, not even another missing one.
            return false;
        }
        // First perform a strict equality check.
        //
        if (a.equals(b)) {
            return true;
        }

        // Otherwise all requested actions must be granted.
        //
        return (a.containsAll(b));
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != this.getClass()) {
            return false;
        }
        // The name and the action sets are compared; the segments follow from the name.
        final UserPermission other = (UserPermission) obj;
        if (!getName().equals(other.getName())) {
            return false;
        }
        if (this.actions == null) {
            if (other.actions != null) {
                return false;
            }
        } else if (!this.actions.equals(other.actions)) {
            return false;
        }
        return true;
    }

    /**
     * Retrieves the comma separated names of the actions associated with this permission.
     * 
     * @return The list of specific actions.
     */
    @Override
    public String getActions() {
        final StringBuilder sb = new StringBuilder();
        boolean comma = false;
        // EnumSet iterates in declaration order, so {EXECUTE, READ} yields "READ,EXECUTE" whatever
        // order the constructor received.
        for (final Action flag : this.actions) {
            if (comma) {
                sb.append(',');
            } else {
                comma = true;
            }
            sb.append(flag.name());
        }
        return sb.toString();
    }

    /**
     * Retrieves the set of performable actions that are associated with this permission.
     * 
     * @return The set of specific actions. This set is never <code>null</code> nor empty.
     */
    public EnumSet<Action> getActionSet() {
        // Returns a copy, so callers cannot change the actions of this permission.
        return this.actions.clone();
    }

    // Comparisson operations of java.security.Permission

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals, the name and the action set, so equal permissions hash alike.
        // Keep the two in step.
        result = prime * result + getName().hashCode();
        result = prime * result + ((this.actions == null) ? 0 : this.actions.hashCode());
        return result;
    }

    @Override
    public boolean implies(final Permission permission) {
        // Exact class match, so this never implies an instance of a subclass.
        if (permission == null || permission.getClass() != getClass()) {
            return false;
        }
        final UserPermission that = (UserPermission) permission;

        // The granted path is compared segment by segment with the leading segments of the requested path,
        // and the granted actions must contain the requested ones.
        //
        return nameImplies(this.segments, that.segments) && actionsImply(this.actions, that.actions);
    }

    private boolean nameImplies(final String[] thisSegments, final String[] thatSegments) {
        // A grant with more segments than the request can never match, even when it ends in "-".
        if (thisSegments.length > thatSegments.length) {
            return false;
        }

        boolean recurse = false;
        for (int i = 0; i < thisSegments.length; i++) {
            String thisSegment = thisSegments[i];
            String thatSegment = thatSegments[i];

            // After "-", the remaining granted segments are skipped, yet the length check above
            // still applies. So "/a/-/b" implies "/a/x/y" but not "/a/x".
            if (recurse) {
                // Last segment was resolved as a recursion. Stop here.
                break;
            }

            if (ISecurityConstants.ALL.equals(thisSegment)) {
                // Matches any single segment.
                if (thatSegment == null) {
                    return false;
                }
            } else if (ISecurityConstants.RECURSE.equals(thisSegment)) {
                // Matches this segment and everything that follows.
                recurse = true;
                if (thatSegment == null) {
                    return false;
                }
            } else if (!thisSegment.equals(thatSegment)) {
                // Any other segment must equal the requested one exactly, case included.
                return false;
            }
        }
        // Without a recursion wildcard the requested path must not be deeper than the granted one.
        return recurse || thisSegments.length == thatSegments.length;
    }

    /*
     * Detects if the following name implies the other name. "*" matches any non-null name, any other name only matches itself.
     */
    protected static boolean nameImplies(final String a, final String b) {
        // Compares two single names rather than segment arrays. It treats "*" as a wildcard but
        // not "-". A null first name implies nothing.
        if (a == null) {
            // The null name can't imply anything
            return false;
        }
        if (ISecurityConstants.ALL.equals(a)) {
            // This applies for <this> being a "*". The other has to be a
            // non-null string, meaning anything excluding null strings.
            return b != null;
        } else {
            // any non-"*" name matches only itself.
            return a.equals(b);
        }
    }

    @Override
    public String toString() {
        // Builds a fresh copy of the action set on every call through getActionSet.
        return String.format("UserPermission [getName()=%s, getActionSet()=%s]", getName(), getActionSet());
    }

}
