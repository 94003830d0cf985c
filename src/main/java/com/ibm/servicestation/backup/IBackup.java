package com.ibm.servicestation.backup;

import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The appliance's backup service: takes a backup from every {@link IBackupProvider} into one zip,
 * restores one in a job, and keeps the time of the last backup taken.
 */
public interface IBackup {

	String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Acme Corp. 2011, 2022";

	/**
	 * Writes the entries of every backup provider into the stream, on the caller's thread.
	 */
	void backup(IProgressMonitor monitor, ZipOutputStream out) throws BackupException, OperationCanceledException;

	/**
	 * Schedules the restore of the backup read from the stream; returns the job, or null when it
	 * could not be scheduled.
	 */
	Job startRestoreJob(String initiator, InputStream in);

	/**
	 * Whole days since the last backup, or -1 when none is known.
	 */
	int getCurrentBackupAge();

	/**
	 * Records now as the time of the last backup.
	 */
	void setLastUpdatedBackupTime();

	/**
	 * Sets the time (milliseconds) at which the license was accepted; null or -1 means unknown.
	 */
	void updateLicenseAcceptanceTime(Long licenseAcceptanceTime);

	/**
	 * The time (milliseconds) of the last backup, or -1 when none was recorded.
	 */
	long getLastBackupUpdateTime();
}
