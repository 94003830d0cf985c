package com.ibm.servicestation.audit;

import java.util.ResourceBundle;

/**
 * One entry read back from the audit log.
 */
public interface IAuditLogEntry {
	public static final String COPYRIGHT = "Example Confidential" +
	"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
	"\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * @return the id the entry was written with
	 */
	String getId();

	/**
	 * @return the message label (a message key or the message text itself)
	 */
	String getLabel();

	/**
	 * @return the message bound in the US locale
	 */
	String getMessage();

	Object[] getBindings();

	/**
	 * @return the severity, an IStatus severity
	 */
	int getSeverity();

	/**
	 * @return the time the entry was written, in milliseconds
	 */
	long getCreated();

	Throwable getThrowable();

	/**
	 * @return the nested entries, or null when there are none
	 */
	IAuditLogEntry[] getChildren();

	ResourceBundle getResourceBundle();
}
