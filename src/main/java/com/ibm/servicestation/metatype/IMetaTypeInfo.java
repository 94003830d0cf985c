package com.ibm.servicestation.metatype;

import java.util.List;

/**
 * Describes the configurations of the appliance: the object definition that applies to each PID
 * and factory PID.
 */
public interface IMetaTypeInfo {

	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Returns the factory PIDs described, or null when there are none.
	 */
	List<String> getFactoryPids();

	/**
	 * Returns the object definition of a PID or factory PID, or null when it is not described.
	 */
	IObjectDef getObjectDef(String id, String locale);

	/**
	 * Returns the PIDs described, or null when there are none.
	 */
	List<String> getPids();
}
