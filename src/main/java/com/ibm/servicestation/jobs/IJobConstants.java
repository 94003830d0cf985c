package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Names of the job properties the jobs of this bundle carry.
 */
public interface IJobConstants {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/** "true" once the job has been asked to cancel. */
	QualifiedName JOB_CANCELED_QN = new QualifiedName("com.ibm.servicestation.jobs", "canceled"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The run id of the job's history entry (String). */
	QualifiedName JOB_ID_QN = new QualifiedName("com.ibm.servicestation.jobs", "id"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The pid the job's history is kept under (String); jobs without it have no saved history. */
	QualifiedName JOB_PID_QN = new QualifiedName("com.ibm.servicestation.jobs", "pid"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The Profile timing the current run. */
	QualifiedName JOB_PROFILE_QN = new QualifiedName("com.ibm.servicestation.jobs", "profile"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The job's history entry. */
	QualifiedName JOB_HISTORY_ENTRY_QN = new QualifiedName("com.ibm.servicestation.jobs", "historyEntry"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Who started the job (String); null or "System" for the system. */
	QualifiedName JOB_INITIATOR_QN = new QualifiedName("com.ibm.servicestation.jobs", "initiator"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The job's current status messages (List of String). */
	QualifiedName JOB_STATUS_MESSAGES_QN = new QualifiedName("com.ibm.servicestation.jobs", "statusMessages"); //$NON-NLS-1$ //$NON-NLS-2$

	/** "true" while the job waits to retry. */
	QualifiedName JOB_RETRY_PENDING_QN = new QualifiedName("com.ibm.servicestation.jobs", "retryPending"); //$NON-NLS-1$ //$NON-NLS-2$

	/** When the job's next retry is due (Calendar). */
	QualifiedName JOB_RETRY_SCHEDULE_QN = new QualifiedName("com.ibm.servicestation.jobs", "retrySchedule"); //$NON-NLS-1$ //$NON-NLS-2$
}
