/*
 * Chooses whether name service settings are STATIC or come from DHCP, and NetworkDns starts at
 * DHCP.
 */
package com.ibm.servicestation.network;

public enum NameServiceType {
    STATIC, 
    DHCP;
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

}
