package com.ibm.servicestation.logging;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * A source of log files for the log download. Every provider registered as a service adds its
 * files to the download.
 */
public interface ILogDownloadProvider {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Prepares the provider's logs; called when a full discovery starts.
	 */
	void init();

	/**
	 * Adds the provider's log files to out as zip entries. The stream is left open.
	 */
	void download(ZipOutputStream out) throws IOException;
}
