/*
 * Marks a NetworkInterface's assignment as DYNAMIC or STATIC, and NetworkInterface starts each
 * interface at DYNAMIC.
 */
package com.ibm.servicestation.network;

public enum Assignment {
    DYNAMIC, 
    STATIC;
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;
}
