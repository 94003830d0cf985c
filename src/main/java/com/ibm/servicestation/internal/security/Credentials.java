package com.ibm.servicestation.internal.security;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.ISecurityConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

@SuppressWarnings("serial")
@Deprecated
public class Credentials extends Properties implements ISecurityConstants {

	private static Log logger = Log.getLog(Credentials.class);

	private final File file;
	private boolean loaded;
	private boolean loading;

	/**
	 * Creates the credentials backed by the file of the given account.
	 * 
	 * @param accountId
	 *            account id
	 */
	public Credentials(String accountId) {
		// initial location of all accounts
		IPath root = Activator.getDefault().getStateLocation().append("accounts");

		// account specific file
		file = new File(root.toFile(), accountId);

		// put the default for password without persisting it
		super.put("com.ibm.servicestation.password", "passw0rd");
	}

	/**
	 * Utility method to check if specific key/value matches the one currently
	 * held in this property file.
	 * 
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 * @return true if 'value' equals to the one matching 'key'; false if the
	 *         'value' is null, no value matches 'key' or it does not match
	 *         the current value matching 'key'
	 */
	public synchronized boolean hasCredential(String key, Object value) {
		// A null value never matches. Otherwise the value is compared by its toString(), so the
		// number 5 matches the stored text "5".
		String prop = getProperty(key);
		if (value != null && prop != null) {
			return prop.equals(value.toString());
		}
		return false;
	}

	/**
	 * Loads the credentials from the disk (only once to avoid reload).
	 * This call is synchronized so that there is at most one load at a time
	 * for this instance.
	 */
	public synchronized void load() {
		// check the loaded flag first
		if (loaded)
			return;

		// Only load if available on disk
		if (file.exists()) {
			try {
				// set the flag to disable saving
				loading = true;

				FileInputStream fis = new FileInputStream(file);
				try {
					// Properties.load may store entries through the overridden put; the loading
					// flag makes save() skip, so the file is not rewritten while it is still being
					// read.
					load(fis);
				} finally {
					// reset the flag
					loading = false;

					// close the stream
					try {
						fis.close();
					} catch (IOException ignore) {
					}
				}
			} catch (IOException e) {
				logger.error("Unexpected error loading account file: " + file, e);
			}
			// Set even after a read error, so a failed read is never retried. When the file is
			// absent, loaded stays false and a later call checks the disk again.
			loaded = true;
		}
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// Each change rewrites the whole file. A failed write is only logged, and the change stays
		// in memory.
		Object old = super.put(key, value);

		// persist the change
		save();

		return old;
	}

	@Override
	public synchronized Object remove(Object key) {
		Object old = super.remove(key);

		// persist the change
		save();

		return old;
	}

	// serialize the content - This will be called when the put/remove is
	// called.
	private void save() {
		// do not save if loading is in progress
		if (loading)
			return;

		try {
			// make sure the parent folder exists
			file.getParentFile().mkdirs();

			// Opening the stream empties the file before store() writes it.
			FileOutputStream fos = new FileOutputStream(file);
			if (logger.isDebugEnabled())
				logger.debug("Saving account info to: " + file);

			try {
				store(fos, "Account Info - Please don't alter!");
			} finally {
				try {
					fos.close();
				} catch (IOException ignore) {
				}
			}

		} catch (Exception e) {
			logger.error("Unexpected error saving account file: " + file, e);
		}
	}
}
