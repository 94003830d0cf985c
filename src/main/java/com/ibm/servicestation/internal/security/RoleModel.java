package com.ibm.servicestation.internal.security;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.NonClosingOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The role model collects the {@link Authorization} and {@link Group} objects together with
 * their associations, and is persisted through Java serialization.
 */
public class RoleModel implements Serializable {

	// Constant for the copyright notice
	static final String COPYRIGHT =
			"IBM Confidential" +
					"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
					"\n(C) Copyright IBM Corp. 2011, 2022";
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Load a role model from the given file.
	 *
	 * @param file the file corresponding to a serialized role model.
	 * @return the security model
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static RoleModel load(File file) throws IOException {
        
		// open the input stream
		InputStream fis = null;
		try {
			// Close failures are ignored so they cannot replace the read result or its exception.
			fis = new FileInputStream(file);

			// deserialize the role model
			return read(fis);
		} finally {
			// close the input stream
			if (fis != null) try { fis.close(); } catch (Exception exc) {}
		}
	}

	/**
	 * Load a role model from the given input stream.
	 *
	 * @param is the input stream corresponding to a serialized role model.
	 * @return the role model previously saved.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static RoleModel read(InputStream is) throws IOException {
		ObjectInputStream ois = null;
		try {
			// Closing the ObjectInputStream also closes the given stream, unlike write, which
			// leaves its stream open.
			ois = new ObjectInputStream(is);

			// deserialize the role model
			return (RoleModel)ois.readObject();
		} catch (ClassNotFoundException exc) {
			// report as an I/O error
			throw new IOException(exc.getMessage(), exc);
		} finally {
			// close the input stream
			if (ois != null) try { ois.close(); } catch (Exception exc) {}
		}
	}

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The model version. */
	private static final String VERSION = "0.90";

	/** The authorization map. */
	private Map<String, Authorization> auths = new HashMap<String, Authorization>();

	/** The modification state. */
	private transient boolean dirty;

	/** The file . */
	private transient File file;

	/** The group map. */
	private Map<String, Group> groups = new HashMap<String, Group>();

	/** The version. */
	private String version = VERSION;

	/**
	 * Instantiate the security model.
	 */
	public RoleModel() {
	}

	/**
	 * Store a new authorization object.
	 *
	 * @param auth the authorization object to store.
	 */
	public void addAuthorization(Authorization auth) {
		// mark model dirty
		markDirty();

		// get the authorization object and map it to this model
		auth.setModel(this);
		// Keyed by PID; an existing entry with the same PID is replaced.
		auths.put(auth.getPid(), auth);
	}

	/**
	 * Store a new group.
	 *
	 * @param role the group to store.
	 */
	public void addGroup(Group role) {
		// mark model dirty
		markDirty();

		// add the group and map it to this model
		role.setModel(this);
		groups.put(role.getPid(), role);
	}

	/**
	 * Delete the authorization with the given PID.
	 *
	 * @param pid the authorization PID.
	 */
	public void deleteAuthorization(String pid) {
		// delete the authorization
		Authorization auth = auths.remove(pid);

		// Only an actual removal marks the model dirty; an unknown PID changes nothing.
		if (auth != null) {
			// mark model dirty
			markDirty();
			
			// close the model
			auth.close();
		}
	}

	/**
	 * Delete the group.
	 *
	 * @param pid the group PID.
	 */
	public void deleteGroup(String pid) {
		// remove the group
		Group group = groups.remove(pid);

		if (group != null) {
			// mark model dirty
			markDirty();

			// close the model to prevent further use
			group.close();
		}
	}

	/**
	 * Get the given authorization with the given PID.
	 *
	 * @param pid the PID of the {@link IAuthorization} object to retrieve.
	 * @return the authorization object with the given PID, or null if not found.
	 */
	public Authorization getAuthorization(String pid) {
		return auths.get(pid);
	}

	/**
	 * Get the first matching authorization object with the given user name.
	 *
	 * @param name the user name to query.
	 * @return the authorization object with the matching user name, or null if not found.
	 */
	public Authorization getAuthorizationByName(String name) {
		// Map iteration order is unspecified, so if two users share a name, which one is returned
		// is not fixed.
		for (Authorization auth: getAuthorizations())
			if (auth.matchUserName(name)) return auth;

		return null;
	}

	/**
	 * Get the authorization objects of the model.
	 *
	 * @return all authorization objects of the model.
	 */
	public Iterable<Authorization> getAuthorizations() {
		// A live view of the map, not a copy.
		return auths.values();
	}

	/**
	 * Returns the file.
	 *
	 * @return file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Get a group instance.
	 *
	 * @param pid the group PID to lookup.
	 * @return the group corresponding to PID, or null if PID does not exist.
	 */
	public Group getGroup(String pid) {
		return groups.get(pid);
	}

	/**
	 * Get the known groups.
	 *
	 * @return the known groups.
	 */
	public Iterable<Group> getGroups() {
		return groups.values();
	}

	/**
	 * Get the registry version.
	 *
	 * @return the registry version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Method to indicate if model has been dirtied.
	 *
	 * @return see if model has been dirtied
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Resets model to dirty state.
	 */
	public void markDirty() {
		dirty = true;
	}

	/**
	 * Write the model to the given print stream.
	 *
	 * @param ps the print stream to write.
	 */
	public void printOn(PrintStream ps) {
		// get the full association set
		Set<Association> assocs = new HashSet<Association>();

		// process the principals
		for (Authorization auth: getAuthorizations()) {
			// Associations go into a set so one shared by an authorization and a group prints only
			// once.
			ps.println(auth);
			assocs.addAll(auth.getAssociations());
		}

		// process the groups
		for (Group group: getGroups()) {
			ps.println(group);
			assocs.addAll(group.getAssociations());
		}

		// process the associations
		for (Association assoc: assocs)
			ps.println(assoc);
	}

	/**
	 * Load the model and attach its objects to it.
	 *
	 * @param in the input stream.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// file and dirty are transient, so a loaded model is clean and has no file; each object
		// gets its back-reference to this model.
		in.defaultReadObject();

		// initialize the models
		for (Authorization auth : getAuthorizations())
			auth.setModel(this);
		for (Group group : getGroups())
			group.setModel(this);
	}

	/**
	 * Write model to the file.
	 *
	 */
	public void save() {
		// open the output stream
		OutputStream fos = null;
		// Needs setFile first, because file is transient and load does not set it; any failure,
		// including a null file or one with no parent directory, is logged rather than thrown and
		// leaves the model dirty.
		try {
			// make sure that required dirs exist
			file.getParentFile().mkdirs();
			
			fos = new FileOutputStream(file);

			// dirty is cleared only after the write succeeds.
			write(fos);

			// clear the dirty flag
			dirty = false;
		} catch (Exception exc) {
			logger.error("Error writing account model: " + file, exc);
		} finally {
			// close the output stream
			if (fos != null) try { fos.close(); } catch (Exception exc) {}
		}
	}

	/**
	 * Set the model's file.
	 *
	 * @param file The file to set.
	 */
	public void setFile(File file) {
		// Setting the file does not mark the model dirty.
		this.file = file;
	}

	/**
	 * Write model to the output stream.
	 *
	 * @param os the output stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write(OutputStream os) throws IOException {
		// set the version
		version = "0.90";

		// open the output stream
		ObjectOutputStream oos = null;

		// Closing oos flushes the serialized data; close errors are ignored.
		try {
            // wrap in a non closing output stream so the given stream stays open
			oos = new ObjectOutputStream(new NonClosingOutputStream(os));

			// write the model
			oos.writeObject(this);
		} finally {
			// close output stream
			if (oos != null) try { oos.close(); } catch (Exception exc) {}
		}
	}
}
