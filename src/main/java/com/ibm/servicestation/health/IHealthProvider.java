/*
 * Lets a component report its current state as one Health, which may be a MultiHealth.
 */
package com.ibm.servicestation.health;

public interface IHealthProvider {
	
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	Health getHealth();
}
