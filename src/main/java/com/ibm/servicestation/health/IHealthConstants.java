/*
 * Shared constants for health reporting: the numeric severity levels and the type strings that say
 * which feature a Health reports on. Health implements this interface to use them unqualified.
 */
package com.ibm.servicestation.health;

public interface IHealthConstants {

	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Levels are ordered: MultiHealth.add keeps the largest severity seen, so SEVERE (3) outranks
	 * MINOR (2), and getSeverityText prints any value outside 0 to 3 as a bare number.
	 */
	int OK = 0;
	int INFO = 1;
	int MINOR = 2;
	int SEVERE = 3;

	/**
	 * Values for a Health's type; MultiHealth.add(IStatus) gives each new child its parent's type.
	 */
	String NETWORK_TYPE = "network"; //$NON-NLS-1$
	String CLOCK_TYPE = "clock"; //$NON-NLS-1$
	String CONNECTIVITY_TYPE = "connectivity"; //$NON-NLS-1$
	String CONTROL_TYPE = "control"; //$NON-NLS-1$
	String REGISTRATION_TYPE = "registration"; //$NON-NLS-1$
	String MONITOR_TYPE = "monitor"; //$NON-NLS-1$
	String BACKUP_TYPE = "backup";   //$NON-NLS-1$
	String UPDATE_TYPE = "update"; //$NON-NLS-1$
	String DISCOVERY_TYPE = "discovery"; //$NON-NLS-1$
	String INVENTORY_TYPE = "inventory"; //$NON-NLS-1$
	String TRANSMISSION_TYPE = "transmission"; //$NON-NLS-1$
	String DISCOVERY_MGR_TYPE = "source"; //$NON-NLS-1$
	String ENABLE_TYPE = "enable"; //$NON-NLS-1$
	String NOTIFICATION_TYPE = "notification"; //$NON-NLS-1$
	String SHUTDOWN_TYPE = "shutdown"; //$NON-NLS-1$
	String SCHEDULED_RESTART_TYPE = "schedrestart"; //$NON-NLS-1$
	String MAIN_TYPE = "main"; //$NON-NLS-1$

}
