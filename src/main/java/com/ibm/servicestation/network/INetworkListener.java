/*
 * Callback for network admin events, where each NetworkEvent carries an int type and an OSGi
 * ServiceReference.
 */
package com.ibm.servicestation.network;

/**
 * Receives network admin events.
 */
public interface INetworkListener {
    public abstract void networkEvent(NetworkEvent event);
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

}
