package com.ibm.servicestation.jobs;

import java.util.List;

/**
 * The history of the runs of the jobs that carry a pid.
 */
public interface IJobHistorian {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * The recorded runs for the pid, newest first, or null when there are none.
	 */
	List<IJobHistoryEntry> getJobHistory(String pid);

	/**
	 * The newest recorded run for the pid, or null when there is none.
	 */
	IJobHistoryEntry getLastJobHistory(String pid);
}
