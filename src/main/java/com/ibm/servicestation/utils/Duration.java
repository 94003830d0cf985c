package com.ibm.servicestation.utils;

import java.util.Calendar;

/**
 * A length of time in milliseconds. Built from two instants it is the time between them,
 * whichever comes first.
 */
public class Duration implements Comparable<Duration> {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	static final long SECOND = 1000;
	static final long MINUTE = 60 * SECOND;
	static final long HOUR = 60 * MINUTE;
	static final long DAY = 24 * HOUR;

	private long millis;

	public Duration() {
	}

	public Duration(int days, int hours, int minutes, int seconds) {
		millis = days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND;
	}

	/**
	 * The time between two instants given in milliseconds, in either order.
	 */
	public Duration(long t1, long t2) {
		millis = Math.abs(t1 - t2);
	}

	/**
	 * The time between two instants, in either order.
	 */
	public Duration(Calendar c1, Calendar c2) {
		this(c1.getTimeInMillis(), c2.getTimeInMillis());
	}

	@Override
	public int compareTo(Duration other) {
		return Long.compare(millis, other.millis);
	}

	/**
	 * The whole days.
	 */
	public int getDays() {
		return (int) (millis / DAY);
	}

	public long getMillis() {
		return millis;
	}

	/**
	 * In milliseconds.
	 */
	public long getTime() {
		return millis;
	}

	/**
	 * @param millis the length in milliseconds
	 */
	public void setTime(long millis) {
		this.millis = millis;
	}

	public long toMillis() {
		return millis;
	}
}
