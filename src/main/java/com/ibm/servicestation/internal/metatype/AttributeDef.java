/*
 * Adds a required flag, read and set through plain accessors, to the name, label and description
 * that every MetaTypeDef carries.
 */
package com.ibm.servicestation.internal.metatype;

import com.ibm.servicestation.metatype.IAttributeDef;

public class AttributeDef extends MetaTypeDef implements IAttributeDef {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	/**
	 * Starts false, the boolean default, until setRequired is called.
	 */
	private boolean required;
	
	
	@Override
	public boolean isRequired() {
		return this.required;
	}
	
	/**
	 * @param required the required flag to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

}
