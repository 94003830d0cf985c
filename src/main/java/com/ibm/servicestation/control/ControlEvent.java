package com.ibm.servicestation.control;

import org.osgi.framework.ServiceReference;

/**
 * Immutable record of what happened, its type one of the event types of {@link IControlConstants}.
 */
public final class ControlEvent {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	private final ServiceReference<?> ref;
	private final int type;

	public ControlEvent(ServiceReference<?> ref, int type) {
		this.ref = ref;
		this.type = type;
	}

	public ServiceReference<?> getServiceReference() {
		return ref;
	}

	public int getType() {
		return type;
	}
}
