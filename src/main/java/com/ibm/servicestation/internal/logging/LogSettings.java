package com.ibm.servicestation.internal.logging;

import com.ibm.servicestation.logging.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Log settings file representation.
 * <p>
 * Acts as a native Java properties file.
 */
public class LogSettings {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";
	// names
	public static final String SETTINGS_FILENAME = "servicestationlog.properties";
	public static String LOG_LEVEL = "logLevel";
	public static String LOG_TO_CONSOLE = "logToConsole";
	public static String LOG_TO_XML = "logToXml";
	public static String MAX_FILE_SIZE = "maxFileSize";
	public static String NUM_FILES_TO_USE = "numFilesToUse";

	// default level
	private static final LogLevel DEFAULT_LEVEL = LogLevel.DEBUG;

	// header
	private static final String HEADER = "Acme Log Store - Please don't modify";

	// constants
	private static final int KB = 1024;
	private static final int MB = 1024 * KB;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	private static final int DEF_MAX_FILE_SIZE = 10 * MB;
	private static final int DEF_NUM_FILES_TO_USE = 2;
	/**
	 * Lower bound for getMaxFileSize, 1024 bytes.
	 */
	private static final int DEF_MIN_FILE_SIZE = KB;

	/**
	 * Set only by setters whose value actually changes. Cleared by a completed save.
	 */
	private boolean dirty;
	private File file;
	private Properties props;

	/**
	 * Any non-null text other than "true" (any case) reads as false.
	 */
	private static boolean asBoolean(String s, boolean def) {
		if (s != null)
			return Boolean.parseBoolean(s);

		return def;
	}

	/**
	 * A missing or non-numeric value such as "10MB" yields def.
	 */
	private static int asInt(String s, int def) {
		if (s != null)
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		return def;
	}

	/**
	 * 
	 * Loads log settings from the $SERVICE_STATION_HOME/logs folder, creating
	 * the settings file there if it does not exist.
	 * 
	 * @param logPath
	 *            - path to $SERVICE_STATION_HOME/logs folder
	 */
	public static LogSettings load(File logPath) {
		// An I/O failure is only printed. The returned settings then hold the defaults, or
		// whatever was read before the failure.
		LogSettings settings = new LogSettings(logPath);
		try {
			if (settings.exists())
				settings.load();
			else {
				// create settings
				settings.save(true); // force saving
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return settings;
	}

	public LogSettings(File logPath) {
		// load() replaces these properties wholesale. Keys missing from the file then fall back to
		// the getters' defaults, not to these values.
		props = new Properties();
		file = new File(logPath, SETTINGS_FILENAME);

		// put default values
		props.setProperty(LOG_LEVEL, DEFAULT_LEVEL.getName());
		props.setProperty(LOG_TO_CONSOLE, String.valueOf(false));
		props.setProperty(LOG_TO_XML, String.valueOf(false));
		props.setProperty(NUM_FILES_TO_USE, String.valueOf(DEF_NUM_FILES_TO_USE));
		props.setProperty(MAX_FILE_SIZE, String.valueOf(DEF_MAX_FILE_SIZE));
	}

	/**
	 * Check whether properties file exists
	 */
	public boolean exists() {
		return file.exists();
	}

	/**
	 * Get log level.
	 * 
	 * @see LogLevel
	 */
	public LogLevel getLogLevel() {
		// A stored name that forName cannot resolve reads as the default level.
		LogLevel level = LogLevel.forName(props.getProperty(LOG_LEVEL));
		if (level == null)
			level = DEFAULT_LEVEL;
		return level;
	}

	/**
	 * Maximum file size.
	 */
	public int getMaxFileSize() {
		int sz = asInt(props.getProperty(MAX_FILE_SIZE), DEF_MAX_FILE_SIZE);
		// A stored 500 becomes 1024.
		return Math.max(sz, DEF_MIN_FILE_SIZE);
	}

	/**
	 * Number of files to use
	 */
	public int getNumFilesToUse() {
		int n = asInt(props.getProperty(NUM_FILES_TO_USE), DEF_NUM_FILES_TO_USE);
		// Zero or negative counts become 1.
		return Math.max(n, 1);
	}

	/**
	 * Flag to enable/disable log output to the console
	 */
	public boolean isLogToConsole() {
		return asBoolean(props.getProperty(LOG_TO_CONSOLE), false);
	}

	/**
	 * Flag to enable/disable log output in the XML format
	 */
	public boolean isLogToXml() {
		return asBoolean(props.getProperty(LOG_TO_XML), false);
	}

	/**
	 * Loads properties from file
	 * 
	 * @throws IOException
	 *             , if an error occurs while loading log settings.
	 */
	public void load() throws IOException {
		Properties p = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			p.load(fis);
			// Assigned only after a complete parse, so a failed read keeps the previous values.
			props = p;
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Saves properties into file.
	 * <p>
	 * Does nothing if properties are unchanged.
	 * 
	 * @throws IOException
	 *             , if an error occurs while saving log settings.
	 */
	public boolean save() throws IOException {
		return save(false);
	}

	/**
	 * Saves properties into file.
	 * 
	 * @param force
	 *            - if true does the save even if properties not modified
	 * @throws IOException
	 *             , if an error occurs while saving log settings.
	 */
	public boolean save(boolean force) throws IOException {
		if (!force && !dirty)
			return false;

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			props.store(fos, HEADER);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}
		// Reached only if store() did not throw. A failed write leaves dirty set. Errors from
		// close are ignored.
		dirty = false;
		return true;
	}

	/**
	 * Assign log level
	 * 
	 * @param level
	 *            - new log level
	 */
	public void setLogLevel(LogLevel level) {
		// Compared against the effective level, not the raw stored text.
		if (level != getLogLevel()) {
			props.setProperty(LOG_LEVEL, level.getName());
			dirty = true;
		}
	}

	/**
	 * Enables/disables logging to console
	 * 
	 * @param log
	 *            - if true logging to console enabled
	 */
	public void setLogToConsole(boolean log) {
		if (log != isLogToConsole()) {
			props.setProperty(LOG_TO_CONSOLE, String.valueOf(log));
			dirty = true;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(getClass().getSimpleName()).append(" [file=").append(file).append(",logLevel=").append(getLogLevel())
				.append(",maxFileSize=").append(getMaxFileSize()).append(",numFilesToUse=").append(getNumFilesToUse())
				.append(",logToXml=").append(isLogToXml()).append(",logToConsole=").append(isLogToConsole());
		return s.toString();
	}
}
