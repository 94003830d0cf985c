package com.ibm.servicestation.control;

/**
 * The types of the control events.
 */
public interface IControlConstants {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	/** The control service started; also the first event a new listener gets. */
	int CONTROL_STARTED = 0;

	/** The appliance was suspended. */
	int CONTROL_SUSPENDED = 1;

	/** The appliance was resumed. */
	int CONTROL_RESUMED = 2;

	/** A restart is required. */
	int CONTROL_RESTART_REQUIRED = 3;

	/** A restart was requested and is pending. */
	int CONTROL_RESTART_PENDING = 4;

	/** A shutdown was requested and is pending. */
	int CONTROL_SHUTDOWN_PENDING = 5;
}
