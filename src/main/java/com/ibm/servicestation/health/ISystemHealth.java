/*
 * Exposes one Health for the whole system through getOverall; implementations decide how it is
 * built.
 */
package com.ibm.servicestation.health;

public interface ISystemHealth {
	
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	Health getOverall();
}
