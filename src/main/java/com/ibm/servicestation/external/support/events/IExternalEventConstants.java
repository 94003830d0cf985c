package com.ibm.servicestation.external.support.events;

/**
 * Constants of the external events.
 */
public interface IExternalEventConstants {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$
}
