/*
 * Hands out a thin wrapper per class that maps the appliance's log levels onto java.util.logging,
 * and configures one shared logger through synchronized static calls. init first drops the
 * handlers of any earlier init, then installs rotating file handlers and an optional console
 * handler as the settings file says. Messages reach those handlers by the JDK's parent delegation,
 * so nothing is written to the files before init or after close.
 */
package com.ibm.servicestation.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import com.ibm.servicestation.internal.logging.LogSettings;
import com.ibm.servicestation.internal.logging.SimpleFormatter;

/**
 * The appliance log, on java.util.logging. Every class logs under its own name, below the
 * logger "com.ibm.servicestation" that {@link #init(File)} directs to the files of the logs folder.
 */
public class Log {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	/**
	 * Kept in a static final field so the JDK's weakly held logger, with its handlers and level,
	 * is not collected and recreated bare.
	 */
	private static final Logger root = Logger.getLogger("com.ibm.servicestation"); //$NON-NLS-1$
	/**
	 * %g is the FileHandler generation number, so rotation writes servicestation0.log,
	 * servicestation1.log and so on, up to the configured file count.
	 */
	private static final String LOG_FILENAME = "servicestation%g.log"; //$NON-NLS-1$
	private static final String XML_LOG_FILENAME = "servicestation%g.xml"; //$NON-NLS-1$

	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}

	/**
	 * Directs the log to the logs folder as its settings file there says (created with the
	 * defaults when missing).
	 */
	public static synchronized void init(File logsDir) throws IOException {
		// Closing first keeps a second init from stacking duplicate handlers and from keeping the
		// earlier files open.
		close();
		logsDir.mkdirs();
		LogSettings settings = LogSettings.load(logsDir);
		// Stops records from also going to the JDK root logger's handlers, which would print them
		// twice.
		root.setUseParentHandlers(false);
		root.setLevel(settings.getLogLevel().level);
		int size = settings.getMaxFileSize();
		int count = settings.getNumFilesToUse();
		addHandler(new FileHandler(new File(logsDir, LOG_FILENAME).getPath(), size, count, true), new SimpleFormatter());
		if (settings.isLogToXml())
			addHandler(new FileHandler(new File(logsDir, XML_LOG_FILENAME).getPath(), size, count, true), new XMLFormatter());
		if (settings.isLogToConsole())
			addHandler(new ConsoleHandler(), new SimpleFormatter());
	}

	private static void addHandler(Handler h, java.util.logging.Formatter f) {
		h.setFormatter(f);
		// Level.ALL leaves all filtering to the level that init set on root.
		h.setLevel(Level.ALL);
		root.addHandler(h);
	}

	/**
	 * Closes the log files.
	 */
	public static synchronized void close() {
		// getHandlers gives an array, so removing handlers inside the loop does not disturb it.
		for (Handler h : root.getHandlers()) {
			root.removeHandler(h);
			h.close();
		}
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void log(LogLevel level, String msg, Throwable t) {
		logger.log(level.level, msg, t);
	}

	public void trace(String msg) {
		logger.log(Level.FINEST, msg);
	}

	public void debug(String msg) {
		logger.log(Level.FINE, msg);
	}

	public void debug(String msg, Throwable t) {
		logger.log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	public void info(String msg, Throwable t) {
		logger.log(Level.INFO, msg, t);
	}

	public void warn(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public void warn(String msg, Throwable t) {
		logger.log(Level.WARNING, msg, t);
	}

	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	public void error(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}
}
