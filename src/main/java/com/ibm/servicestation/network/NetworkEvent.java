package com.ibm.servicestation.network;

import org.osgi.framework.ServiceReference;

/**
 * Immutable event passed to INetworkListener.networkEvent. Both fields are final.
 */
public class NetworkEvent {
	final static String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Acme Systems Inc. 2011, " + 2022;
	private final int type_;
	private final ServiceReference<?> reference_;

	/**
	 * The type is a plain int code, and this class defines no constants for it.
	 */
	public NetworkEvent(ServiceReference<?> ref, int type) {
		reference_ = ref;
		type_ = type;
	}

	/**
	 * Gets the type of this event.
	 * 
	 * @return the type of event.
	 */
	public int getType() {
		return type_;
	}

	/**
	 * Gets the service reference associated with this event.
	 * 
	 * @return the service reference.
	 */
	public ServiceReference<?> getServiceReference() {
		return reference_;
	}
}
