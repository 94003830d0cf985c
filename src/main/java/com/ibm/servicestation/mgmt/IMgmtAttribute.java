package com.ibm.servicestation.mgmt;

import com.ibm.servicestation.metatype.IAttributeDef;

/**
 * One value of the management tree.
 */
public interface IMgmtAttribute {

	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Returns the path of this attribute in the management tree.
	 */
	String getAbsolutePath();

	/**
	 * Returns the metatype definition of this attribute (its label and whether it is required),
	 * or null when the metatype does not describe it.
	 */
	IAttributeDef getMeta(String locale);

	Object getValue();
}
