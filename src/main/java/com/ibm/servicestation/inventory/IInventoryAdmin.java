package com.ibm.servicestation.inventory;

import com.ibm.servicestation.model.IModelApi;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the inventory cleanup: the discovery manager's inventory older than the configured age is
 * removed and kept as an inventory cleanup archive.
 */
public interface IInventoryAdmin {

	public static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * The inventory cleanup jobs waiting or running.
	 */
	public Job[] getInventoryJobs();

	/**
	 * Starts an inventory cleanup job. An initiator other than null or "System" needs the
	 * permission to execute the inventory cleanup.
	 */
	public Job startInventoryCleanup(String initiator);

	/**
	 * The model API the cleanup works through, or null while there is none.
	 */
	public IModelApi getApi();
}
