/*
 * Immutable event that pairs an OSGi service reference with an integer event kind, passed to
 * ISystemHealthListener.updated.
 */
package com.ibm.servicestation.health;

import org.osgi.framework.ServiceReference;

public final class SystemHealthEvent {
	
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	/**
	 * The only event kind defined here; type is a plain int, so the constructor accepts any value.
	 */
	public static final int UPDATED = 1;
	
	private final ServiceReference<?> ref;
	private final int type;
	
	public SystemHealthEvent(ServiceReference<?> ref, int type) {
		this.ref = ref;
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public ServiceReference<?> getServiceReference() {
		return ref;
	}
	
	/**
	 * Debug text: the reference prints through its own toString and the type as a raw number, so
	 * an UPDATED event shows type=1.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SystemHealthEvent [ref="); //$NON-NLS-1$
		builder.append(ref);
		builder.append(", type="); //$NON-NLS-1$
		builder.append(type);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}
}
