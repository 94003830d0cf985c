package com.ibm.servicestation.control;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Restarts the appliance by its restart schedule, or when a user starts it.
 */
public interface IScheduledRestartAdmin {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	/**
	 * The restart jobs waiting or running.
	 */
	Job[] getRestartJobs();

	/**
	 * Schedules a restart job.
	 * @param initiator the user, or null or "System" for the system
	 * @return the scheduled job
	 */
	Job startRestart(String initiator);
}
