/*
 * Keeps one shared, lazily created set of TADDM credential properties read from a file in a
 * sibling plugin's etc folder. getInstance creates the instance and calls load exactly once. load
 * fills props from that file, or stores the encrypted default password when the file is absent.
 * getTADDMPassword decrypts the stored value and falls back to the default password if decryption
 * fails. init only calls getInstance, so loading happens early.
 */
package com.ibm.servicestation.utils;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
* A class to hold the TADDM credentials.
*/

public class TaddmCredentialProperties {
	static final String COPYRIGHT =
		"IBM Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright IBM Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	final static String TADDM_CREDENTIALS_FILE="taddmCreds.properties";

	public static final String TADDM_PASSWORD_PROPERTY="taddm.password";

	private static final String TADDM_PLUGIN_NAME="com.ibm.servicestation.taddm";
	private static final String DEFAULT_PASSWORD="<default-password>";

	private static TaddmCredentialProperties instance;

	private Properties props;

	private TaddmCredentialProperties() {
	}

	/**
	 * Synchronized so that concurrent first callers create and load a single instance; later calls
	 * return the cached one without reloading.
	 */
	public static synchronized TaddmCredentialProperties getInstance() {
		if (instance==null) {
			instance = new TaddmCredentialProperties();
			instance.load();
		}
		return(instance);
	}

	/**
	 * Steps up from the state directory into the TADDM plugin folder.
	 */
	private IPath getPropertiesFilePath() {
		// <state dir>/../com.ibm.servicestation.taddm/etc/taddmCreds.properties
		final IPath path = Activator.getStateDir().append("..").append(TADDM_PLUGIN_NAME).append("etc").append(TADDM_CREDENTIALS_FILE);
		return(path);
	}

	private void load() {
		final IPath path=getPropertiesFilePath();
		logger.debug("Loading properties from : "+path.toFile());
		// Once props is set, load does nothing.
		if (props==null) {
			if (path.toFile().exists()) {
				try {
					InputStream is=new FileInputStream(path.toFile());
					try {
						props=new Properties();
						props.load(is);
					} finally {
						try {
							is.close();
						} catch (Exception e) {
							//Ignore the io exception
						}
					}
				} catch (Exception e) {
					logger.error("Error occured while loading taddm credentials properties. "+e);
					// Whether props is partly filled or empty after a failed read, it is no longer
					// null for later lookups.
					if (props==null) props=new Properties();
				}
			} else {
				logger.debug("File "+ path.toFile()+ " exists: false");
				// Storing the encrypted default lets getTADDMPassword decrypt it the same way as a
				// value read from the file.
				props = new Properties();
				try {
					String encryptedPassword = EncryptionHelper.encrypt(DEFAULT_PASSWORD);
					props.setProperty(TADDM_PASSWORD_PROPERTY, encryptedPassword);
				} catch(Exception e) {
					logger.error("Error encrypting password: "+e);
				}
			}
		}
	}

	 public String getTADDMPassword() {
		 String encryptedPassword =  props.getProperty(TADDM_PASSWORD_PROPERTY);
		 try {
			 return EncryptionHelper.decrypt(encryptedPassword);
		 } catch(Exception e) {
			 // Any decryption error is logged and falls through to the default password instead of
			 // propagating.
			 logger.error("Error decrypting password: "+e);
		 }
		 return DEFAULT_PASSWORD;
 	 }

	/**
	 * This method forces the creation of a static instance to ensure that the
	 * TaddmCredentialProperties is loaded early in activation.
	 */
	public static void init() {
		getInstance();
	}
}
