package com.ibm.servicestation.jobs;

import java.util.ArrayList;

import org.eclipse.core.runtime.jobs.Job;

/**
 * A service that runs jobs by a schedule.
 */
public interface IJob {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * The main schedule, or null when there is none.
	 */
	Schedule getSchedule();

	/**
	 * All schedules, or null when the service keeps only one.
	 */
	ArrayList<Schedule> getScheduleList();

	/**
	 * Starts a run now, or returns null when the service does not support it.
	 */
	Job runNow(String initiator);
}
