package com.ibm.servicestation.audit;

/**
 * Constants shared by the audit log classes.
 */
public interface IAuditLogConstants {
	public static final String COPYRIGHT = "Example Confidential" +
	"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
	"\n(C) Copyright Example Corp. 2011, 2022";
}
