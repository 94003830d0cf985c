package com.ibm.servicestation.update;

/**
 * Constants here are implicitly public static final, so every user sees the same value.
 */
public interface IUpdateConstants
{
	static final String COPYRIGHT =
		"Example Confidential\n" +
		"Service Station Version 1 Release 1\n" +
		"(C) Copyright Example Corp. 2011";

	/**
	 * The product name of the main application 
	 */
	static final String SERVICE_STATION_PRODUCT = "com.ibm.servicestation.update.servicestation";

}
