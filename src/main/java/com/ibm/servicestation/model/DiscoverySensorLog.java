package com.ibm.servicestation.model;

/**
 * One sensor log entry of a discovery run.
 */
public class DiscoverySensorLog extends ModelObjectBase
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
}
