package com.ibm.servicestation.health;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Encapsulates a set of health objects.
 */
public class MultiHealth extends Health {
	
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";
	
	/**
	 * Kept in insertion order and may contain duplicates. getChildren hands out copies only.
	 */
	private List<Health> children = new ArrayList<Health>();
	
	public MultiHealth(String type, int code, List<Health> objects, String message) {
		this(type, code, objects, message, null);
	}

	/**
	 * Creates a MultiHealth.
	 * 
	 * @param type the health type
	 * @param code a status code
	 * @param objects subordinate health objects (may be <code>null</code>)
	 * @param message message
	 * @param exception an exception (may be <code>null</code>)
	 */
	public MultiHealth(String type, int code, List<Health> objects,
			String message, Throwable exception) {
		// Starts at OK. Severity and message change only as children are added.
		super(OK, type, code, message, exception, null, null);

		if(objects != null){
			for (Health o : objects) {
				this.add(o);
			}
		}
	}

	public MultiHealth(String type, int code, String message, String messageLabel,
			String[] messageLabelArgs) {
		// An explicit label set afterwards replaces any label parsed from a "||" message.
		this(type, code, message, null);
		this.setLabel(messageLabel);
		this.setLabelArgs(messageLabelArgs);	
	}

	/**
	 * Creates a MultiHealth.
	 * 
	 * @param type the health type
	 * @param code a health code
	 * @param message message
	 */
	public MultiHealth(String type, int code, String message) {
		this(type, code, message, null);
	}

	/**
	 * Creates a MultiHealth.
	 * 
	 * @param type the health type
	 * @param code a status code
	 * @param message message
	 * @param exception an exception (may be <code>null</code>)
	 */
	public MultiHealth(String type, int code, String message, Throwable exception) {
		super(OK, type, code, message, exception, null, null);
	}
	
	/**
	 * Severity rises only on a strictly greater child severity. A child of equal severity does not
	 * replace the message, so the first child to reach the top level supplies it. A null child
	 * message keeps the previous message, and a null object throws.
	 */
	public void add(Health object) {
		int sev = object.getSeverity();
		if (sev > this.getSeverity()) {
			setSeverity(sev);
			String m = object.getMessage();
			if (m != null) {
				setMessage(m);
			}
		}
		children.add(object);
	}
	
	public void add(IStatus status) {
		// The child takes this MultiHealth's type, whatever the status came from.
		this.add(new Health(getType(), status));	
	}
	
	public void add(IStatus status, String label, String[] labelArgs) {
		// The label is set after construction, so it replaces any label parsed from "||" in the
		// status message.
		Health newHealth = new Health(getType(), status);
		newHealth.setLabel(label);
		newHealth.setLabelArgs(labelArgs);
		this.add(newHealth);
	}

	/**
	 * Adds all of the children of the Health object to this
	 * MultiHealth, regardless of whether the Health object has children.
	 *
	 * @param object the health object whose children are added
	 */
	public void addAll(Health object) {
		// Only the object's children are added, never the object itself. A plain Health adds
		// nothing.
		List<Health> kids = object.getChildren();
		if (kids != null) {
			for (Health kid : kids) {
				this.add(kid);
			}
		}
	}

	/**
	 * Adds all of the children of the Status object to this 
	 * MultiHealth.
	 *
	 * @param status the status whose children are added
	 */
	public void addAll(IStatus status) {
		IStatus[] kids = status.getChildren();
		// Flattens one level only. A nested multi-status becomes a single Health, and its own
		// children are not carried over.
		for (IStatus kid : kids) {
			this.add(kid);
		}
	}
	
	@Override
	public List<Health> getChildren() {
		// Returns null when empty, matching the base class contract.
		if (children.isEmpty()) {
			return null;
		} else {
			// return a defensive copy
			return new ArrayList<Health>(children);
		}
	}
	
	@Override
	public boolean isMultiHealth() {
		return true;
	}
	
	/**
	 * Adds all of the children of the given HealthObject if the HealthObject is an
	 * instance of MultiHealth to this MultiHealth; if not an instance
	 * of MultiHealth, the HealthObject is added to this MultiHealth.
	 *
	 * @param object the health object to be merged
	 */
	public void merge(Health object) {
		// A MultiHealth contributes only its children. Its own message, label and exception are
		// not carried over.
		if (object.isMultiHealth()) {
			this.addAll(object);
		} else {
			this.add(object);
		}
	}
	
	/**
	 * Adds all of the children of the given IStatus object if the IStatus is an
	 * instance of MultiStatus to this MultiHealth; if not an instance
	 * of MultiStatus, the IStatus is added to this MultiHealth.
	 *
	 * @param status the status to be merged
	 */
	public void merge(IStatus status) {
		if (status.isMultiStatus()) {
			this.addAll(status);
		} else {
			this.add(status);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MultiHealth [severity="); //$NON-NLS-1$
		builder.append(getSeverityText());
		builder.append(", type="); //$NON-NLS-1$
		builder.append(getType());
		builder.append(", code="); //$NON-NLS-1$
		builder.append(getCode());
		builder.append(", message="); //$NON-NLS-1$
		builder.append(getMessage());
		builder.append(", exception="); //$NON-NLS-1$
		builder.append(getException());
		builder.append(",children="); //$NON-NLS-1$
		builder.append(children);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}
}
