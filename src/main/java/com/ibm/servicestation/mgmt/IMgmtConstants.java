package com.ibm.servicestation.mgmt;

/**
 * Constants of the management tree.
 */
public interface IMgmtConstants {

	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

}
