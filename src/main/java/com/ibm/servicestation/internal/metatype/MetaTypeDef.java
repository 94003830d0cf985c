package com.ibm.servicestation.internal.metatype;

/**
 * What object and attribute definitions share: a name, a label and a description, set from the
 * attributes of their element in /data/MetaTypes.xml.
 */
public abstract class MetaTypeDef {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	protected String description;
	protected String label;
	protected String name;
	
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

}
