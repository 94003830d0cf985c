package com.ibm.servicestation.backup;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * A part of the appliance that puts its state into a backup and takes it back on restore. A
 * restore prepares every provider, then commits all of them or rolls all of them back.
 */
public interface IBackupProvider {

	String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Acme Corp. 2011, 2022";

	/**
	 * Writes this provider's entries into the backup.
	 */
	void record(ZipOutputStream zip) throws Exception;

	/**
	 * Reads this provider's entries from the backup and makes ready to apply them; an ERROR status
	 * makes the restore roll back.
	 */
	IStatus prepare(ZipFile zip);

	/**
	 * Applies what prepare read.
	 */
	void commit();

	/**
	 * Drops what prepare read, leaving the current state.
	 */
	void rollback();
}
