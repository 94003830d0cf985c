/*
 * A checked exception that carries the failure behind a backup that could not be taken, held as
 * its cause.
 */
package com.ibm.servicestation.backup;

/**
 * Thrown when a backup cannot be taken.
 */
public class BackupException extends Exception {

	static final String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Acme Corp. 2011, 2022";

	private static final long serialVersionUID = 1L;

	/**
	 * The failure passed in is kept as the cause and returned by getCause.
	 */
	public BackupException(Throwable cause) {
		super(cause);
	}
}
