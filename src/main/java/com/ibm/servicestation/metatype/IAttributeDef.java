package com.ibm.servicestation.metatype;

/**
 * The definition of one attribute of a configuration.
 */
public interface IAttributeDef {

	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	String getName();

	String getLabel();

	boolean isRequired();
}
