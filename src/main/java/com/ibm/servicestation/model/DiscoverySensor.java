package com.ibm.servicestation.model;

/**
 * A sensor of a discovery manager; discovery profiles name the sensors they run by pid.
 */
public class DiscoverySensor extends ModelObjectBase
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
}
