/*
 * Resolves the directories the appliance reads and writes. Some are fixed absolute paths; the
 * others lie under the Eclipse Platform workspace, and the raw-data ones are created on first
 * request. It also looks up bundle entries and state locations and builds a map of locations for
 * display.
 */
package com.ibm.servicestation.utils;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

public class Locations {
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	public static final String SERVICE_STATION_BASE_DIR = "/opt/ibm/servicestation";
	public static final String LIBERTY_SERVER_DIR = SERVICE_STATION_BASE_DIR + "/liberty/usr/servers";
	public static final String LIBERTY_SERVER_LOGS_DIR = LIBERTY_SERVER_DIR + "/tsa/logs";
	public static final String FFDC_LIBERTY_SERVER_LOGS_DIR = LIBERTY_SERVER_LOGS_DIR + "/ffdc";
	public static final String LIBERTY_SERVER_STATE_LOGS_DIR = LIBERTY_SERVER_LOGS_DIR + "/state";
	public static final String LOGS_DIR = "logs";
	public static final String RAW_DATA_DIR = "rawdata";
	private static final String ICA_RAW_DATA_DIRECTORY = "ica";
	/**
	 * The directory where MDC data should be placed
	 */
	private static final String TEMP_MDC_RAW_DATA_DIRECTORY = "tempMdc";
	public static final String STARTUP_DATA_DIR = "/opt/startup/data";

	/**
	 * Returns workspace/rawdata and creates it if absent. The mkdirs result is not checked. Throws
	 * NullPointerException when getWorkspace returns null.
	 */
	public static File getDataDir() {
		File ws = getWorkspace();
		if (ws == null) {
			throw new NullPointerException("Missing workspace location");
		}
		File f = new File(ws, RAW_DATA_DIR);
		if (!f.exists()) {
			f.mkdirs();
		}

		return f;
	}

	public static File getInventoryCleanupArchiveDir() {
		File dataDir = getDataDir();
		File icaDir = null;
		if (dataDir == null) {
			throw new NullPointerException("Missing data directory location.");
		} else {
			icaDir = new File(dataDir, ICA_RAW_DATA_DIRECTORY);
			if (!icaDir.exists()) {
				icaDir.mkdirs();
			}
		}

		return icaDir;
	}

	/**
	 * Returns rawdata/tempMdc, creating rawdata first through getDataDir.
	 */
	public static File getMdcDataDir() {
		File dataDir = getDataDir();

		if (dataDir == null) {
			throw new NullPointerException("Missing data directory location");
		}
		File f = new File(dataDir, TEMP_MDC_RAW_DATA_DIRECTORY);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	/**
	 * The directory is not created. With a null workspace, the File(File, String) constructor
	 * treats the parent as absent and yields the relative path "logs".
	 */
	public static File getLogsDir() {
		return new File(getWorkspace(), LOGS_DIR);
	}

	public static File getLibertyServerDir() {
		return new File(LIBERTY_SERVER_DIR);
	}

	public static File getLibertyServerLogsDir() {
		return new File(LIBERTY_SERVER_LOGS_DIR);
	}

	public static File getLibertyServerFFDCLogsDir() {
		return new File(FFDC_LIBERTY_SERVER_LOGS_DIR);
	}

	public static File getLibertyServerStateLogsDir() {
		return new File(LIBERTY_SERVER_STATE_LOGS_DIR);
	}

	/**
	 * Returns a map of various locations where data could be read from or written to.
	 */
	public static Map<String, Object> getPrintMap() {
		// Building the map calls getDataDir, so it creates rawdata and throws when no workspace is
		// available. Platform Location objects go through safe, so a missing one maps to null.
		Map<String, Object> m = new HashMap<String, Object>();

		m.put("Raw Data Location", getDataDir());
		m.put("Application Log Location", getLogsDir());
		m.put("Startup Data Location", getStartupDataDir());
		m.put("Liberty server Location", getLibertyServerDir());

		m.put("Platform Workspace", getWorkspace());
		m.put("Platform Log File Location", Platform.getLogFileLocation());
		m.put("Platform Instance Location", safe(Platform.getInstanceLocation()));
		m.put("Platform User Location", safe(Platform.getUserLocation()));
		m.put("Platform Install Location", safe(Platform.getInstallLocation()));

		return m;
	}

	/**
	 * Returns an empty list when the bundle reports no entries under the path. Otherwise it
	 * returns the raw entry paths.
	 */
	public static List<String> getResourcePaths(Bundle bundle, String path) {
		Enumeration e = bundle.getEntryPaths(path);

		if (e == null) {
			return Collections.emptyList();
		}

		return Collections.list(e);
	}

	/**
	 * Any exception from the bundle lookup makes this return null.
	 */
	public static URL getResourceUrl(Bundle bundle, String name) {

		URL url = null;

		try {
			url = bundle.getEntry(name);
		} catch (Exception e) {
			// Nothing to do. We'll just return null;
		}

		return url;
	}

	public static File getStartupDataDir() {
		return new File(STARTUP_DATA_DIR);
	}

	public static IPath getStateLocation(Bundle bundle) {
		return Platform.getStateLocation(bundle);
	}

	public static IPath getStateLocation(Plugin plugin) {
		return getStateLocation(plugin.getBundle());
	}

	/**
	 * Returns null on any failure, such as Platform.getLocation throwing IllegalStateException or
	 * returning null before toFile.
	 */
	public static File getWorkspace() {

		try {
			return getWorkspaceLocation().toFile();

		} catch (Exception e) {
			return null;
		}
	}

	public static IPath getWorkspaceLocation() throws IllegalStateException {
		return Platform.getLocation();
	}

	/**
	 * Turns a missing Location into null rather than a NullPointerException.
	 */
	private static URL safe(Location loc) {
		if (loc != null) {
			return loc.getURL();
		}
		return null;
	}

}
