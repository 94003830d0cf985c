/*
 * Checked exception for a failure to gather logs; the two-argument constructor keeps the
 * underlying cause for the stack trace.
 */
package com.ibm.servicestation.logging;

/**
 * Thrown when logs cannot be gathered.
 */
public class LoggingException extends Exception {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	private static final long serialVersionUID = 1L;

	public LoggingException(String message) {
		super(message);
	}

	public LoggingException(String message, Throwable cause) {
		super(message, cause);
	}
}
