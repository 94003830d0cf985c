package com.ibm.servicestation.utils;

/**
 * All valid user IDs in Technical Support Appliance V2.
 */
public class UserIds {
	/**
	 * The TADDM user and group below share the name "taddmusr", while the TSA user and group have
	 * different names.
	 */
	static final String COPYRIGHT =
		"IBM Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright IBM Corp. 2011, 2022";

	/**
	 * User ID of the TSA IBM TADDM user.
	 */
	public static final String TADDMUSR_USERID = "taddmusr";

	/**
	 * Group ID of the TSA IBM TADDM group.
	 */
	public static final String TADDMUSR_GROUPID = "taddmusr";

	/**
	 * User ID of the TSA user.
	 */
	public static final String TSA_USERID = "tsa";

	/**
	 * Group ID of the TSA group.
	 */
	public static final String TSA_GROUPID = "tsagroup";

	/**
	 * User ID of the DB2 instance owner.
	 */
	public static final String DB2INST1_USERID = "db2inst1";
} // class UserIds
