package com.ibm.servicestation.audit;

import com.ibm.servicestation.i18n.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;

/**
 * One record to be written to the audit log: severity (an IStatus severity), message label with
 * its bindings, an optional throwable and child records.
 */
public class AuditLogRecord {
	static final String COPYRIGHT = "Example Confidential" +
	"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
	"\n(C) Copyright Example Corp. 2011, 2022";

	private final int severity;
	private final String label;
	private final Object[] bindings;
	private String message;
	private Throwable throwable;
	private final List<AuditLogRecord> children = new ArrayList<AuditLogRecord>();

	/**
	 * @param severity
	 *            an IStatus severity
	 * @param label
	 *            the message label
	 * @param bindings
	 *            the values bound into the message
	 */
	public AuditLogRecord(int severity, String label, Object... bindings) {
		this.severity = severity;
		this.label = label;
		this.bindings = bindings;
	}

	/**
	 * A record of the status: its message serves as label and message, and the children of a
	 * multi-status become child records.
	 */
	public AuditLogRecord(IStatus status) {
		this(status.getSeverity(), status.getMessage());
		message = status.getMessage();
		throwable = status.getException();
		for (IStatus child : status.getChildren())
			addChild(new AuditLogRecord(child));
	}

	public void addChild(AuditLogRecord child) {
		children.add(child);
	}

	public int getSeverity() {
		return severity;
	}

	public String getLabel() {
		return label;
	}

	public Object[] getBindings() {
		return bindings;
	}

	/**
	 * @return the status message, or else the label bound in the US locale
	 */
	public String getMessage() {
		if (message != null)
			return message;
		return I18n.bind(Locale.US, label, bindings);
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * @return the child records, or null when there are none
	 */
	public AuditLogRecord[] getChildren() {
		if (children.isEmpty())
			return null;
		return children.toArray(new AuditLogRecord[children.size()]);
	}
}
