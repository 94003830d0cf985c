package com.ibm.servicestation.health;

import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.StringHelper;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.IStatus;

/**
 * A health report: a severity, a type string, a code within that type, and an optional message,
 * i18n label with args, and exception. Severity values rise from OK to SEVERE, and MultiHealth
 * compares them numerically.
 */
public class Health implements IHealthConstants {

	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	// level (OK, INFO, MINOR, SEVERE)
	private int severity = OK;
	// level code within type
	private final int code;
	// a message (probably random text, not translated)
	private String message;
	// a message label (for on-the-fly i18n)
	private String label;
	// message parameters (for on-the-fly i18n)
	private String[] labelArgs;
	// the type of critical feature being reported
	private final String type;
	// the originating exception (if any)
	private Throwable exception;

	/**
	 * Constructs a basic health object.
	 *
	 * @param severity
	 * @param type
	 * @param code
	 * @param message
	 */
	public Health(int severity, String type, int code, String message) {
		this(severity, type, code, message, null, null, null);
	}

	/**
	 * Constructs a basic health object (with message label).
	 *
	 * @param severity
	 * @param type
	 * @param code
	 * @param message
	 * @param messageLabel
	 * @param messageLabelArgs
	 */
	public Health(int severity, String type, int code, String message,
			String messageLabel, String[] messageLabelArgs) {
		this(severity, type, code, message, null, messageLabel, messageLabelArgs);
	}

	/**
	 * Constructs a basic health object (with exception).
	 *
	 * @param severity
	 * @param type
	 * @param code
	 * @param message
	 * @param e
	 * @param messageLabel
	 * @param messageLabelArgs
	 */
	public Health(int severity, String type, int code, String message,
			Throwable e, String messageLabel, String[] messageLabelArgs) {
		this.severity = severity;
		this.message = message;
		this.type = type;
		this.code = code;
		this.exception = e;
		this.label = messageLabel;
		this.labelArgs = messageLabelArgs;

		// Check if message is coded with ||, if so process accordingly
		if (message != null && message.contains("||")) {
			processLabelArgs(message);
		}
	}

	/**
	 * Constructs a basic health object.
	 *
	 * @param type
	 * @param status
	 */
	public Health(String type, IStatus status) {
		this(type, status.getMessage(), status);
	}

	/**
	 * Constructs a basic health object.
	 *
	 * @param type
	 * @param message
	 * @param status
	 */
	public Health(String type, String message, IStatus status) {
		// WARNING and CANCEL both map to MINOR. Any unknown IStatus severity falls back to INFO.
		switch (status.getSeverity()) {
		case IStatus.OK:
			this.severity = OK;
			break;
		case IStatus.WARNING:
			this.severity = MINOR;
			break;
		case IStatus.INFO:
			this.severity = INFO;
			break;
		case IStatus.CANCEL:
			this.severity = MINOR;
			break;
		case IStatus.ERROR:
			this.severity = SEVERE;
			break;
		default:
			// should never happen
			this.severity = INFO;
		}
		this.message = message;
		this.type = type;
		this.code = status.getCode();
		this.exception = status.getException();

		// Check if message is coded with ||, if so process accordingly
		if (message != null && message.contains("||")) {
			processLabelArgs(message);
		}
	}

	/**
	 * Constructs a basic health object.
	 *
	 * @param type
	 * @param message
	 * @param status
	 * @param messageLabel
	 * @param messageLabelArgs
	 */
	public Health(String type, String message, IStatus status,
			String messageLabel, String[] messageLabelArgs) {
		// Unlike the constructor above, this one does not parse "||" in the message, so the
		// explicit label and args are kept as given.
		switch (status.getSeverity()) {
		case IStatus.OK:
			this.severity = OK;
			break;
		case IStatus.WARNING:
			this.severity = MINOR;
			break;
		case IStatus.INFO:
			this.severity = INFO;
			break;
		case IStatus.CANCEL:
			this.severity = MINOR;
			break;
		case IStatus.ERROR:
			this.severity = SEVERE;
			break;
		default:
			// should never happen
			this.severity = INFO;
		}
		this.message = message;
		this.type = type;
		this.code = status.getCode();
		this.exception = status.getException();
		this.label = messageLabel;
		this.labelArgs = messageLabelArgs;
	}

	/**
	 * Returns any subordinate health issues that are part of this health object.
	 *
	 * @return the subordinate health objects, or <code>null</code> if none
	 */
	public List<Health> getChildren() {
		// A plain Health never has children, so callers such as MultiHealth.addAll must handle
		// null.
		return null;
	}

	/**
	 * Returns the code of this health object within its type.
	 *
	 * @return the return value
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return exception the exception
	 */
	public Throwable getException() {
		return exception;
	}
	
	/**
	 * Returns the message of this health object.
	 *
	 * @return the message, possibly <code>null</code>
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the message label for on-the-fly i18n.
	 *
	 * @return the message label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns the arguments passed on to i18n for formatting the label.
	 *
	 * @return the label arguments
	 */
	public String[] getLabelArgs() {
		return labelArgs;
	}

	public int getSeverity() {
		return severity;
	}

	/**
	 * An unknown severity is printed as its number, so toString still works.
	 */
	protected String getSeverityText() {
		String severityText;

		switch (severity) {
		case OK:
			severityText = "OK";
			break;
		case INFO:
			severityText = "INFO";
			break;
		case MINOR:
			severityText = "MINOR";
			break;
		case SEVERE:
			severityText = "SEVERE";
			break;
		default:
			// should never happen
			severityText = String.valueOf(severity);
			break;
		}
		return severityText;
	}

	/**
	 * @return type the type of health for description
	 */
	public String getType() {
		return type;
	}

	/**
	 * This is the same test as isSevere.
	 */
	public boolean isCritical() {
		return this.severity == SEVERE;
	}

	public boolean isInfo() {
		return this.severity == INFO;
	}

	public boolean isMinor() {
		return this.severity == MINOR;
	}

	public boolean isMultiHealth() {
		return false;
	}

	public boolean isOk() {
		return this.severity == OK;
	}

	public boolean isSevere() {
		return severity == SEVERE;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	protected void setLabel(String label) {
		this.label = label;
	}

	protected void setLabelArgs(String[] labelArgs) {
		this.labelArgs = labelArgs;
	}

	protected void setSeverity(int severity) {
		this.severity = severity;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HealthIssue [severity="); //$NON-NLS-1$
		builder.append(getSeverityText());
		builder.append(", type="); //$NON-NLS-1$
		builder.append(type);
		builder.append(", code="); //$NON-NLS-1$
		builder.append(code);
		builder.append(", message="); //$NON-NLS-1$
		builder.append(message);
		builder.append(", exception="); //$NON-NLS-1$
		builder.append(exception);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}
	
	/**
	 * Splits a message coded with || into a label and its arguments.
	 * 
	 * @param message string coded with ||
	 */
	private void processLabelArgs(String message) {

		// If no separators return, nothing to do
		if (!message.contains("||")) {
			return;
		}
		
		// For example, "key||a||b" gives label "key" and args ["a","b"]. String.split drops
		// trailing empty pieces, so "key||" gives only ["key"] and the label args are left
		// unchanged.
		String[] messageArray = message.split("\\|\\|"); //$NON-NLS-1$
		this.label = messageArray[0];

		if (messageArray.length > 1) {
			// The check looks at the whole message, but only the second piece is used. The default
			// time zone name, in the user's locale, is appended to it with no separator, and any
			// later pieces are ignored.
			if (message.contains("$(TIMEZONE)")) { //$NON-NLS-1$ 
				String[] unbound = StringHelper.strToArray(messageArray[1] + 
						TimeZone.getDefault().getDisplayName(UserContext.getLocale()));
				labelArgs = unbound;

			} else {
				this.labelArgs = Arrays.copyOfRange(messageArray, 1, messageArray.length);
			}
		}
	}
}
