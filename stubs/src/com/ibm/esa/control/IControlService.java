/*
 * Stand-in for the service agent program's control service interface (not available here): the
 * service that restarts, shuts down, suspends and resumes the machine.
 */
package com.ibm.esa.control;

public interface IControlService {

	/** 0 while running, 1 while suspended. */
	int getControlStatus();

	void restart();

	void resume();

	void shutdown();

	void suspend();
}
