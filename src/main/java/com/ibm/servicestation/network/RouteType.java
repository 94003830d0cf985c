package com.ibm.servicestation.network;

/**
 * These are the values getCalculatedRouteType derives from a route's destination and mask.
 */
public enum RouteType {
    DEFAULT, HOST, NETWORK;
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

}
