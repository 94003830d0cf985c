package com.ibm.servicestation.product;

/**
 * Interface to retrieve various information about the TSA2's product.<br>
 * <br>
 * 
 * 
 */
public interface IProductInfo {
    /**
     * Interface fields are implicitly public, static and final, and as a constant expression this
     * value is copied into referencing classes at compile time. All accessors below return
     * versions and identifiers as plain strings, so nothing here parses or orders them; a caller
     * comparing versions must parse them itself.
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    /**
     * Retrieves the current product version.
     */
    String getProductVersion();

    /**
     * Retrieves the current sensor version.
     */
    String getSensorVersion();

    /**
     * Retrieves the current SMcli version.
     */
    String getSmcliVersion();

    /**
     * Retrieves the xcli version.
     */
    String getXcliVersion();

    /**
     * Retrieves the DS CLI version.
     */
    String getDscliVersion();

    /**
     * Retrieves the current MCP update version.
     *
     */
    String getMcpUpdateVersion();

    /**
     * Retrieves the current database version.
     *
     */
    String getDB2Version();

    /**
     * Retrieves the current Liberty version.
     *
     */
    String getWebsphereLibertyVersion();

    /**
     * Retrieves the current discmgr version.
     *
     */
    String getDiscmgrVersion();

    /**
     * Retrieves the current fix version.
     *
     */
    String getEfixVersion();

    /**
     * Retrieves the current TSA2 patch level.
     *
     */
    String getPatchLevel();

    /**
     * Retrieves the product's system name.
     */
    String getSystemName();

    /**
     * Retrieves the system serial number.
     */
    String getSystemSerial();

    /**
     * Retrieves the models manufacturer
     */
    String getSystemManufacturer();

    /**
     * Retrieves the TSA's system's unique id.
     */
    String getEntityId();
}
