package com.ibm.servicestation.jobs;

import java.util.Calendar;

/**
 * When a job runs. The external form, as kept in the configuration, is
 * "&lt;type&gt;|&lt;fields&gt;", e.g. "repeated-date|0|0|*|*|sun".
 */
public abstract class Schedule {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * The schedule of the given external form, or null when the form names no known type.
	 * 
	 * @throws IllegalArgumentException if the fields are not valid for the type
	 */
	public static Schedule getScheduleFor(String external) {
		if (external != null && external.startsWith(RepeatedDateSchedule.TYPE + '|')) {
			return new RepeatedDateSchedule(external.substring(RepeatedDateSchedule.TYPE.length() + 1));
		}
		return null;
	}

	/**
	 * The first performance after the given time, or null when there is none.
	 */
	public abstract Calendar getNextPerformance(Calendar now);

	/**
	 * The external form, which {@link #getScheduleFor(String)} reads back.
	 */
	public abstract String toExternal();

	@Override
	public String toString() {
		return toExternal();
	}
}
