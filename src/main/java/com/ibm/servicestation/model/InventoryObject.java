package com.ibm.servicestation.model;

/**
 * An object of a discovery manager's inventory.
 */
public class InventoryObject extends ModelObjectBase
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
}
