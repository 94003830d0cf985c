package com.ibm.servicestation.jobs;

import java.util.Calendar;

import org.eclipse.core.runtime.IStatus;

/**
 * One recorded run of a job.
 */
public interface IJobHistoryEntry {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	Calendar getCompletionTime();

	String getInitiator();

	String getJobClassName();

	/**
	 * The run id.
	 */
	String getJobId();

	String getJobName();

	String getJobPid();

	/**
	 * When the run started, or null if it has not.
	 */
	Calendar getPerformanceTime();

	/**
	 * The result, or null until the run is done.
	 */
	IStatus getResult();

	Calendar getScheduledTime();

	/**
	 * 0 scheduled, 1 running, 2 done.
	 */
	int getState();
}
