package com.ibm.servicestation.collection;

import java.io.File;
import java.io.IOException;

/**
 * The collection being gathered: the jobs and collection providers hand it the files they export.
 */
public interface ICollectionProxy {

	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Adds a file to the collection.
	 * 
	 * @param file the file to add
	 * @throws IOException if the file cannot be added
	 */
	void export(File file) throws IOException;
}
