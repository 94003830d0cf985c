package com.ibm.servicestation.internal.security;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.UserGroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.invoke.MethodHandles;
import java.security.Permission;
import java.security.PermissionCollection;

/**
 * A {@link RoleObject} implementation for a user group.
 * 
 */
public class Group extends RoleObject {

	// Constant for the copyright notice
	static final String COPYRIGHT =
			"IBM Confidential" +
					"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
					"\n(C) Copyright IBM Corp. 2011, 2022";

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** The group. */
	private UserGroup group;
	
	/** The permission collection. */
	private transient PermissionCollection permissions;

	/**
	 * Create group instance.
	 *
	 * @param groupPid the group PID.
	 */
	public Group(String groupPid) {
		super(groupPid);
	}

	/**
	 * Add an association to this group.
	 *
	 * @see RoleObject#addAssociation(Association)
	 */
	@Override
	public synchronized void addAssociation(Association assoc) {
		super.addAssociation(assoc);
		// Keeps the group's user PID list in step with the associations; before update sets a
		// group there is no list to maintain.
		if (group != null) group.getUserPids().add(assoc.getUserPid());
	}

	/**
	 * Delete an association to this group.
	 *
	 * @see RoleObject#deleteAssociation(Association)
	 */
	@Override
	public synchronized void deleteAssociation(Association assoc) {
		super.deleteAssociation(assoc);
		if (group != null) group.getUserPids().remove(assoc.getUserPid());
	}

	/**
	 * Check whether the current permissions of this group imply the given permission.
	 *
	 * @param permission the permission to check.
	 * @return true if implied, false otherwise or if no permissions are available
	 */
	public boolean implies(Permission permission) {
		// Permissions are fetched again on every check, so policy changes apply at once; a null
		// result is logged and denies.
		permissions = PolicyModel.permissionsFor(group);
		if (permissions == null) {
			logger.error("Permissions is null for: " + this);
			return false;
		}
		return permissions.implies(permission);
	}

	/**
	 * Restore the group and its permissions after deserialization.
	 *
	 * @param in the in
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// revive produced object
		alive = true;
		// The permission collection is transient, so it is rebuilt from the restored group; alive
		// is set so the group works again.
		permissions = PolicyModel.permissionsFor(group);
	}
	
	/**
	 * A group definition.
	 *
	 * @return a group definition
	 */
	public UserGroup toGroup() {
		// Requires update to have run, since the group is null until then.
		return group.clone();
	}

	/**
	 * Update the model.
	 *
	 * @param newGroup the group.
	 */
	public void update(UserGroup newGroup) {
		group = newGroup.clone();
		// The copy takes this group's PID, whatever newGroup carried, and its permissions are
		// recomputed from it.
		group.setPid(getPid());
		permissions = PolicyModel.permissionsFor(group);
	}

	@Override
	public String toString() {
		return String.format(
				"Group [group=%s, isUserDefined()=%s, " +
				"model=%s]",
				group, isUserDefined(), getModel());
	}
}
