package com.ibm.servicestation.internal.security;

import java.io.Serializable;
import java.security.Permission;

/**
 * The membership of an {@link Authorization} in a {@link Group}: the user is granted what the
 * group is granted.
 */
public class Association implements Serializable {

	// Constant for the copyright notice
	static final String COPYRIGHT =
			"Example Confidential" +
					"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
					"\n(C) Copyright Example Corp. 2011, 2022";

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The group. */
	private final Group group;

	/** The user authorization. */
	private final Authorization authorization;

	/**
	 * Create an association; it takes effect once attached.
	 *
	 * @param group the group.
	 * @param authorization the user authorization.
	 */
	public Association(Group group, Authorization authorization) {
		this.group = group;
		this.authorization = authorization;
	}

	/**
	 * Add this association to the group and to the authorization.
	 */
	public void attach() {
		group.addAssociation(this);
		authorization.addAssociation(this);
	}

	/**
	 * Remove this association from the group and from the authorization.
	 */
	public void detach() {
		group.deleteAssociation(this);
		authorization.deleteAssociation(this);
	}

	/**
	 * Get the group PID.
	 *
	 * @return the group PID.
	 */
	public String getGroupPid() {
		return group.getPid();
	}

	/**
	 * Get the user PID.
	 *
	 * @return the user PID.
	 */
	public String getUserPid() {
		return authorization.getPid();
	}

	/**
	 * See if the group grants the permission.
	 *
	 * @param permission the permission to check.
	 * @return true if implied by the group's permissions.
	 */
	public boolean implies(Permission permission) {
		return group.implies(permission);
	}

	@Override
	public String toString() {
		return String.format("Association [group=%s, user=%s]", getGroupPid(), getUserPid());
	}
}
