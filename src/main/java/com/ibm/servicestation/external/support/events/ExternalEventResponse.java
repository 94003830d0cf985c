package com.ibm.servicestation.external.support.events;

/**
 * The answer of the external event service to an event.
 */
public class ExternalEventResponse {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private final int statusCode;

	private final String message;

	/**
	 * @param statusCode 0 when the event was processed
	 * @param message what the service says about the event
	 */
	public ExternalEventResponse(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}
}
