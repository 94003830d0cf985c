package com.ibm.servicestation.core;

import java.lang.invoke.MethodHandles;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.CoreConfiguration;
import com.ibm.servicestation.utils.Locations;

/**
 * The bundle activator of the appliance core: holds the bundle context, the state folder, the
 * bundle's resources and preferences, and starts the log in the workspace's logs folder.
 */
public class Activator extends Plugin {

	static final String COPYRIGHT =
		    "Acme Confidential\n" + //$NON-NLS-1$
		    "Technical Support Appliance " + //$NON-NLS-1$
		    "Version 2 Release 11 Modification 0\n"+ //$NON-NLS-1$
		    "(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	public static BundleContext context;

	private static Activator plugin;

	@Override
	public void start(BundleContext bc) throws Exception {
		super.start(bc);
		plugin = this;
		context = bc;
		Log.init(Locations.getLogsDir());
		CoreConfiguration.init();
		logger.info(NLS.bind(Messages.plugin_started, bc.getBundle().getSymbolicName()));
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		logger.info(NLS.bind(Messages.plugin_stopping, bc.getBundle().getSymbolicName()));
		context = null;
		plugin = null;
		super.stop(bc);
		Log.close();
	}

	public static BundleContext getContext() {
		return context;
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * The state folder of this bundle: <workspace>/.metadata/.plugins/<bundle>.
	 */
	public static IPath getStateDir() {
		return plugin.getStateLocation();
	}

	/**
	 * A resource of this bundle by its path in the bundle, e.g. "/etc/config.properties"; null
	 * when there is none.
	 */
	public static URL getResourceUrl(String path) {
		return Locations.getResourceUrl(plugin.getBundle(), path);
	}

	/**
	 * The instance-scope preferences of this bundle.
	 */
	public Preferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}
}
