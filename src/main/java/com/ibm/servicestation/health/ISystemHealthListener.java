/*
 * Callback given a SystemHealthEvent, which carries a service reference and an event type such as
 * UPDATED.
 */
package com.ibm.servicestation.health;

public interface ISystemHealthListener {
	
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	void updated(SystemHealthEvent e);
}
