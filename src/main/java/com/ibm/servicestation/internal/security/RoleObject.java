package com.ibm.servicestation.internal.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The base of the objects of a {@link RoleModel}: an object with a PID, linked to objects of the
 * other kind by {@link Association}s.
 */
public abstract class RoleObject implements Serializable {

	// Constant for the copyright notice
	static final String COPYRIGHT =
			"Example Confidential" +
					"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
					"\n(C) Copyright Example Corp. 2011, 2022";

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** True from creation or deserialization until the object is closed. */
	protected transient boolean alive;

	/** The PID. */
	private final String pid;

	/** True if created by a user rather than by the system. */
	private boolean userDefined;

	/** The associations of this object. */
	private final List<Association> associations = new ArrayList<Association>();

	/** The model holding this object. */
	private transient RoleModel model;

	/**
	 * Create a role object.
	 *
	 * @param pid the PID.
	 */
	protected RoleObject(String pid) {
		this.pid = pid;
		this.alive = true;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		alive = true;
	}

	/**
	 * Add an association to this object.
	 *
	 * @param assoc the association.
	 */
	public synchronized void addAssociation(Association assoc) {
		associations.add(assoc);
	}

	/**
	 * Remove every association of this object, from both of its sides.
	 */
	public void clearAssociations() {
		for (Association assoc : getAssociations())
			assoc.detach();
	}

	/**
	 * Close this object: it is no longer alive and has no associations. Closing again does
	 * nothing more.
	 */
	public void close() {
		alive = false;
		clearAssociations();
	}

	/**
	 * Delete an association of this object.
	 *
	 * @param assoc the association.
	 */
	public synchronized void deleteAssociation(Association assoc) {
		associations.remove(assoc);
	}

	/**
	 * Get the associations of this object.
	 *
	 * @return a copy of the associations.
	 */
	public synchronized Collection<Association> getAssociations() {
		return new ArrayList<Association>(associations);
	}

	/**
	 * Get the group with the given PID from the model of this object.
	 *
	 * @param pid the group PID.
	 * @return the group, or null if not found.
	 */
	public Group getGroup(String pid) {
		return model.getGroup(pid);
	}

	/**
	 * Get the model holding this object.
	 *
	 * @return the model.
	 */
	public RoleModel getModel() {
		return model;
	}

	/**
	 * Get the PID.
	 *
	 * @return the PID.
	 */
	public String getPid() {
		return pid;
	}

	/**
	 * See if the object was created by a user.
	 *
	 * @return true if user defined, false if defined by the system.
	 */
	public boolean isUserDefined() {
		return userDefined;
	}

	/**
	 * Set the model holding this object.
	 *
	 * @param model the model.
	 */
	public void setModel(RoleModel model) {
		this.model = model;
	}

	/**
	 * Set whether the object was created by a user.
	 *
	 * @param userDefined true if user defined, false if defined by the system.
	 */
	public void setUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}
}
