package com.ibm.servicestation.logging;

import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Gathers the appliance's logs into a zip for support.
 */
public interface ILogDownload {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Writes the logs of every log download provider into out. The stream is left open.
	 *
	 * @param monitor
	 *            progress monitor, or null
	 */
	void downloadLogs(IProgressMonitor monitor, ZipOutputStream out) throws LoggingException, OperationCanceledException;
}
