/*
 * Sets up a java.util.logging audit logger that writes XML records to rotating files under the
 * workspace "logs" directory. init must run exactly once before log, because log uses the static
 * logger that init assigns.
 */
package com.ibm.servicestation.utils;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class LogTest {
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static FileHandler xmlFileHandler;
	private static final String XML_LOG_FILENAME = "auditlog%g.xml";

	public static final String AUDIT_LOG_NAMESPACE = "com.ibm.servicestation.audit";
	private static Logger logger;

	/**
	 * A second call throws IllegalStateException. If the file handler cannot be created, the stack
	 * trace is printed and the logger is still kept and leveled, with no file output.
	 */
	public synchronized static void init() {
		if (logger != null) {
			throw new IllegalStateException("Already initialized");
		}

		logger = Logger.getLogger(AUDIT_LOG_NAMESPACE);

		File logPath = getLogPath();
		if (!logPath.exists()) {
			logPath.mkdirs();
		}

		// Up to 3 rotating files of 10 MiB each, named auditlog0.xml to auditlog2.xml through the
		// %g generation number.
		int maxFileSz = 10 * 1024 * 1024;
		int numFiles = 3;

		// XML file handler
		File xmlLogFile = new File(logPath, XML_LOG_FILENAME);
		try {
			xmlFileHandler = new FileHandler(xmlLogFile.getAbsolutePath(), maxFileSz, numFiles);
			xmlFileHandler.setFormatter(new XMLFormatter());
			logger.addHandler(xmlFileHandler);

		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.setLevel(Level.FINE);
	}

	/**
	 * Throws NullPointerException if init has not run.
	 */
	public static void log(String message) {
		logger.info(message);
	}

	/**
	 * When the platform location is unavailable, it falls back to the filesystem root, giving
	 * "/logs".
	 */
	private static File getLogPath() {
		IPath ws = null;
		try {
			ws = Platform.getLocation();
		} catch (IllegalStateException e) {
			ws = new Path("/");
		}

		return new File(ws.toFile(), "logs");
	}
}
