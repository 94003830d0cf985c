/*
 * Stand-in for the service agent program's inventory reporter interface (not available here): the
 * service that sends an inventory archive of the appliance to the vendor's support.
 */
package com.ibm.esa.inventory;

import java.io.File;
import java.io.IOException;

public interface IInventoryReporter {

	/**
	 * Sends the archive.
	 *
	 * @param inventory the inventory archive
	 * @param source the pid of the job that collected it
	 * @return true when the receiver acknowledged the archive
	 * @throws IOException if the archive could not be sent
	 */
	boolean reportInventory(File inventory, String source) throws IOException;
}
