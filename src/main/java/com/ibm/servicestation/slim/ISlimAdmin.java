package com.ibm.servicestation.slim;

/**
 * Administrative interface for SLIM data.
 */
public interface ISlimAdmin {
	/**
	 * Interface fields are implicitly public, static and final, so implementers inherit this
	 * string.
	 */
	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
			+ "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$
	
	/**
	 * Cleans the inventory of any defined devices that have not been seen for longer than the 
	 * retention period.
	 */
	void cleanDevices(int retentionPeriod);
}
