package com.ibm.servicestation.internal.security;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserPasswordCredential;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An {@link IAuthorization} implementation.
 * 
 */
public class Authorization extends RoleObject implements IAuthorization {

	// Constant for the copyright notice
	static final String COPYRIGHT =
			"IBM Confidential" +
					"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
					"\n(C) Copyright IBM Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/** Maximum last password history size */
	public static int MAX_CREDENTIAL_HISTORY = 8;
	
	/** Constant to indicate credentials never changed by user */
	public static int DEFAULT_CREDENTIAL_LAST_CHANGED = -1;
	
	/** The serial version UID. */
	private static final long serialVersionUID = 1L;
	
	/** The authorization credential. */
	private Object credential;

	/** The credential changed date/time in milliseconds. */
	private long credentialChanged;

	/** The user definition. */
	private UserAccount user;

	/** The last password history. */
	private Object[] credentialHistory;

	/**
	 * Create authorization instance.
	 *
	 * @param userPid the user PID.
	 */
	public Authorization(String userPid) {
		super(userPid);
	}
	
	/**
	 * Add an association to this authorization.
	 *
	 * @see RoleObject#addAssociation(Association)
	 */
	@Override
	public synchronized void addAssociation(Association assoc) {
		super.addAssociation(assoc);
		// Keeps the user's group PID list in step with the associations; before update sets a user
		// there is no list to maintain.
		if (user != null) user.getGroupPids().add(assoc.getGroupPid());
	}

	/**
	 * Authorize the permission for this authorization.
	 */
	@Override
	public void authorize(Permission permission) throws AccessControlException {
		// A dead authorization fails with a different message from a plain denial.
		if (!alive) throw new AccessControlException("Invalid authorization");

		if (!canAuthorize(permission))
			throw new AccessControlException("Access denied");
	}

	/**
	 * Return boolean indicating if permission implied by this authorization.
	 */
	@Override
	public boolean canAuthorize(Permission permission) {
		if (!alive) return false;

		// One granting association is enough; with no associations, access is denied.
		for (Association assoc: getAssociations())
			if (assoc.implies(permission)) return true;
		return false;
	}
	
	/**
	 * See if credential could be a reuse of a last used password.
	 *
	 * @param unencryptedPassword the unencrypted password to check against history.
	 * @return see if credential could be a reuse of a last used password
	 */
	public boolean isReusedPassword(String unencryptedPassword) {
		if (unencryptedPassword == null)
			throw new IllegalArgumentException("Credential must be specified");
		// With no credential set yet there is nothing to reuse.
		if (credential == null) return false;
        
        // Requires a UserPasswordCredential and a user set by update; a candidate is built against
        // each stored credential in turn and compared with equals.
        UserPasswordCredential cred = new UserPasswordCredential(
                (UserPasswordCredential) credential, user.getPid(), unencryptedPassword);
		if (cred.equals(credential)) return true;
		
		if (credentialHistory != null) {
			for (Object obj : credentialHistory) {
				cred = new UserPasswordCredential(
						(UserPasswordCredential) obj, user.getPid(), unencryptedPassword);
				if (obj.equals(cred)) return true;
			}
		}
		
		return false;
	}

	/**
	 * Delete an association to this authorization.
	 *
	 * @see RoleObject#deleteAssociation(Association)
	 */
	@Override
	public synchronized void deleteAssociation(Association assoc) {
		super.deleteAssociation(assoc);
		if (user != null) user.getGroupPids().remove(assoc.getGroupPid());
	}

	/**
	 * Gets the authorization credential.
	 *
	 * @return the credential
	 */
	public Object getCredential() {
		return credential;
	}

	/**
	 * Gets the last credential changed date/time in milliseconds.
	 *
	 * @return the credential changed date/time in milliseconds
	 */
	public long getCredentialLastChangedTime() {
		return credentialChanged;
	}

	/**
	 * See if user name matches current user name.
	 *
	 * @param name the target user name.
	 * @return see if user name matches current user name
	 */
	public boolean matchUserName(String name) {
		// A null name never matches; a user must have been set by update first.
		return name != null && name.equals(user.getName());
	}

	/**
	 * Restore the authorization after deserialization.
	 *
	 * @param in the input stream.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Set after the default fields are read; authorize and canAuthorize refuse everything
		// while alive is false.
		in.defaultReadObject();

		// revive produced object
		alive = true;
	}

	/**
	 * Sets the authorization credential.
	 *
	 * @param credential the credential.
	 * @param resetChangedTime true to mark the credential as never changed, false to set the
	 *        changed time to now, null to leave the changed time as it is
	 */
	public void setCredential(Object credential, Boolean resetChangedTime) {
		if (credential == null)
			throw new IllegalArgumentException("Credential must be specified");
		
		// The replaced credential is captured before the overwrite so it can enter the history;
		// the first credential ever set has none to record.
		Object oldCredential = this.credential;
		this.credential = credential;
		// null leaves the changed time alone, true marks it as never changed (-1), and false
		// stamps the current time.
		if (resetChangedTime != null) {
			if (resetChangedTime) {
				this.credentialChanged = DEFAULT_CREDENTIAL_LAST_CHANGED;
			} else {
				this.credentialChanged = System.currentTimeMillis();
			}
		}
		logger.debug("Reset change time: " + resetChangedTime + "- Last changed time: " + this.credentialChanged);
		
		if (oldCredential != null) {
			if (this.credentialHistory == null) {
				this.credentialHistory = new Object[] {oldCredential};
			} else {
				List<Object> ar = new ArrayList<Object>(Arrays.asList(this.credentialHistory));
				// Keeps at most MAX_CREDENTIAL_HISTORY - 1 old credentials, oldest first, so 8 are
				// checked together with the current one; a full history of 7 drops to 6 here and
				// is back to 7 after the add.
				while (ar.size() >= MAX_CREDENTIAL_HISTORY - 1) {
					ar.remove(0);
				}
				ar.add(oldCredential);
				this.credentialHistory = ar.toArray();
			}
		}
	}
	
	/**
	 * A human readable form of authorization model
	 */
	@Override
	public String toString() {
		// The credential and its history are left out of this text.
		return String.format(
				"Authorization [user=%s,  isUserDefined()=%s, " +
						"model=%s, credentialChanged=%s]",
				  user, isUserDefined(), getModel(), credentialChanged);
	}

	/**
	 * Gets the user definition.
	 *
	 * @return the user definition.
	 */
	public UserAccount toUser() {
		// return defensive copy
		return user.clone();
	}

	/**
	 * Update the model with the given user.
	 *
	 * @param newUser the user.
	 */
	public void update(UserAccount newUser) {
		// clear any existing associations
		clearAssociations();

		// create defensive copy
		user = newUser.clone();
		// The copy takes this authorization's PID, whatever newUser carried.
		user.setPid(getPid());

		// recreate association group PID's
		user.getGroupPids().clear();

		// process any specified groups
		for (String gid: newUser.getGroupPids()) {
			// Iterates newUser's list, not the copy's, because the copy's list was just cleared;
			// unknown group PIDs are logged and skipped.
			Group group = getGroup(gid);
			if (group == null) {
				logger.error("Unknown group: " + gid);
			} else {
				Association member = new Association(group, this);
				member.attach();
			}
		}
	}
}
