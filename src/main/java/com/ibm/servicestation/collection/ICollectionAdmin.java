package com.ibm.servicestation.collection;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The collection service: starts the collection jobs of the appliance.
 */
public interface ICollectionAdmin {

	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Starts a full collection job.
	 * 
	 * @param initiator the user who starts the job, or "System"
	 * @return the scheduled job
	 */
	Job startFullCollectionJob(String initiator);

	/**
	 * Starts a data snapshot: a collection that is only kept, as the "last" archive. It needs the
	 * permission to execute the data snapshot schedule.
	 * 
	 * @param initiator the user who starts the job
	 * @return the scheduled job
	 */
	Job startCollectDataJob(String initiator);
}
