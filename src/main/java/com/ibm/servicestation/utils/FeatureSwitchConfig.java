package com.ibm.servicestation.utils;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;

/**
 * The feature switches of the appliance, kept in featureswitch.properties in the state folder's etc
 * folder. The file is seeded from the bundled default when it is missing; a switch it lacks is off.
 */
public class FeatureSwitchConfig {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String PROPS_FILE_NAME = "featureswitch.properties"; //$NON-NLS-1$
	private static final String DEFAULT_PROPS_FILE = "/etc/featureswitch.properties"; //$NON-NLS-1$

	private static final String PRE_DISCOVERY_MAINTENANCE = "preDiscoveryMaintenance.enabled"; //$NON-NLS-1$

	private static FeatureSwitchConfig instance;

	private static File propsFile;

	private Properties props;

	private long loaded;

	/**
	 * The switches as the file has them now; a changed file is read again.
	 */
	public static synchronized FeatureSwitchConfig getInstance() {
		if (propsFile == null) {
			propsFile = Activator.getStateDir().append("etc").append(PROPS_FILE_NAME).toFile(); //$NON-NLS-1$
		}
		if (!propsFile.exists()) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind(Messages.core_props_def_write, propsFile));
			}
			try {
				FileHelper.copy(propsFile, Activator.getResourceUrl(DEFAULT_PROPS_FILE));
			} catch (Exception e) {
				logger.error(NLS.bind(Messages.core_props_def_write_error, propsFile), e);
			}
		}
		// a file time may be rounded down to the second, so a load within that second may be stale
		if (instance == null || instance.loaded < propsFile.lastModified() + 1000) {
			instance = new FeatureSwitchConfig();
			instance.load();
		}
		return instance;
	}

	private void load() {
		props = new Properties();
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.core_props_loading, propsFile));
		}
		loaded = System.currentTimeMillis();
		try (InputStream is = new FileInputStream(propsFile)) {
			props.load(is);
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.core_props_read_error, propsFile), e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.core_props_loaded, props));
		}
	}

	/**
	 * Whether a full or scheduled discovery restarts the discovery manager's engine before it
	 * starts, and when it finds the manager down.
	 */
	public boolean isPreDiscoveryMaintenanceEnabled() {
		return Boolean.parseBoolean(props.getProperty(PRE_DISCOVERY_MAINTENANCE));
	}
}
