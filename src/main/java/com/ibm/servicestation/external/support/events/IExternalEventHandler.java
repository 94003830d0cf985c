package com.ibm.servicestation.external.support.events;

/**
 * Handles the events that the external event server receives.
 */
public interface IExternalEventHandler {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * @param event the event received
	 * @return the response sent back to the sender, or null when there is none
	 */
	ExternalEventResponse handleSend(ExternalEvent event);
}
