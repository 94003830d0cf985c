package com.ibm.servicestation.collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A part of the appliance that adds its data to each collection. Providers are services; a
 * collection runs all of them, in the order of their service ranking.
 */
public interface ICollectionProvider {

	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Adds this provider's files to the collection.
	 * 
	 * @param monitor the progress monitor, cancelled when the collection is
	 * @param collection the collection to add the files to
	 * @param afterTransmissionError whether the collection is made again because a transmission
	 *        failed
	 * @throws Exception if the data cannot be collected; the other providers still run
	 */
	void collect(IProgressMonitor monitor, ICollectionProxy collection, boolean afterTransmissionError) throws Exception;
}
