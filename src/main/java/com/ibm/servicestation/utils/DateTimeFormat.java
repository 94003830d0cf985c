package com.ibm.servicestation.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * Text forms of times and durations.
 */
public enum DateTimeFormat {

	/**
	 * A time as "2022-03-01 02:15:00" (in the Calendar's time zone, else the default one); a
	 * duration as its non-zero days, hours, minutes, seconds and milliseconds, e.g. "1d 2h 30s" or
	 * "250ms". Null gives "".
	 */
	Compact("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private final DateTimeFormatter formatter;

	private DateTimeFormat(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	/**
	 * @param time milliseconds since the epoch
	 */
	public String format(long time) {
		return formatter.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
	}

	public String format(Calendar time) {
		if (time == null) {
			return ""; //$NON-NLS-1$
		}
		return formatter.format(Instant.ofEpochMilli(time.getTimeInMillis()).atZone(time.getTimeZone().toZoneId()));
	}

	public String format(Duration duration) {
		if (duration == null) {
			return ""; //$NON-NLS-1$
		}
		long ms = duration.getMillis();
		StringBuilder s = new StringBuilder();
		append(s, ms / Duration.DAY, "d"); //$NON-NLS-1$
		append(s, ms % Duration.DAY / Duration.HOUR, "h"); //$NON-NLS-1$
		append(s, ms % Duration.HOUR / Duration.MINUTE, "m"); //$NON-NLS-1$
		append(s, ms % Duration.MINUTE / Duration.SECOND, "s"); //$NON-NLS-1$
		if (s.length() == 0 || ms % Duration.SECOND != 0) {
			if (s.length() > 0) {
				s.append(' ');
			}
			s.append(ms % Duration.SECOND).append("ms"); //$NON-NLS-1$
		}
		return s.toString();
	}

	private static void append(StringBuilder s, long value, String unit) {
		if (value != 0) {
			if (s.length() > 0) {
				s.append(' ');
			}
			s.append(value).append(unit);
		}
	}
}
