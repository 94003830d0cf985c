package com.ibm.servicestation.audit;

import java.io.IOException;

/**
 * Thrown when an audit log file cannot be parsed.
 */
public class AuditLogReadException extends IOException {
	static final String COPYRIGHT = "Example Confidential" +
	"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
	"\n(C) Copyright Example Corp. 2011, 2022";

	private static final long serialVersionUID = 1L;

	public AuditLogReadException() {
		super();
	}
}
