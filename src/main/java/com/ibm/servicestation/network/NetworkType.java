/*
 * Marks an interface's network as OPEN or PRIVATE, and NetworkInterface starts each interface as
 * PRIVATE.
 */
package com.ibm.servicestation.network;

public enum NetworkType {
    OPEN,
    PRIVATE;
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

}
