package com.ibm.servicestation.control;

import java.util.Calendar;

/**
 * Restarts, shuts down, suspends and resumes the appliance.
 */
public interface IControl {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	/**
	 * When the pending restart is due, else the next run of the restart schedule, or null.
	 */
	Calendar getRestartTime();

	/**
	 * When the pending shutdown is due, or null.
	 */
	Calendar getShutdownTime();

	boolean isRestartRequired();

	boolean isSuspended();

	void markRestartRequired();

	/**
	 * Restarts the appliance after the delay; a pending restart is replaced, a pending shutdown
	 * wins.
	 * @param initiator the user, or null or "System" for the system
	 * @param delay the delay in milliseconds
	 */
	void restart(String initiator, long delay);

	void resume();

	/**
	 * Shuts the appliance down after the delay, replacing a pending restart or shutdown.
	 * @param initiator the user, or null or "System" for the system
	 * @param delay the delay in milliseconds
	 */
	void shutdown(String initiator, long delay);

	void suspend();
}
