package com.ibm.servicestation.jobs;

/**
 * The days of the week, in the order of {@link java.util.Calendar#DAY_OF_WEEK}: SUNDAY is 1.
 */
public enum Day {
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$
}
