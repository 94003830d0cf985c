package com.ibm.servicestation.logging;

import java.util.logging.Level;

/**
 * The levels of the appliance log, each on a java.util.logging level.
 */
public enum LogLevel {
	TRACE(Level.FINEST), DEBUG(Level.FINE), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	final Level level;

	private LogLevel(Level level) {
		this.level = level;
	}

	public String getName() {
		return name();
	}

	/**
	 * The level of that name, in any case; null for an unknown or null name.
	 */
	public static LogLevel forName(String name) {
		for (LogLevel l : values()) {
			if (l.name().equalsIgnoreCase(name))
				return l;
		}
		return null;
	}
}
