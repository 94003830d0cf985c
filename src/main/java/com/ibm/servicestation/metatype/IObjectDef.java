package com.ibm.servicestation.metatype;

import java.util.List;

/**
 * The definition of one configuration: its name, label and attributes.
 */
public interface IObjectDef {

	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	String getName();

	String getLabel();

	/**
	 * Returns the attribute with that name, or null.
	 */
	IAttributeDef getAttributeDef(String id);

	/**
	 * Returns the attributes: filter 0 gives all of them, 1 the required ones and 2 the optional
	 * ones. A filter of 1 or 2 that matches nothing gives null.
	 */
	List<IAttributeDef> getAttributeDefs(int filter);
}
