/*
 * Defines the operations for reading and changing network settings: interfaces, global host and
 * gateway settings, routes and DNS. Each group travels as a NetworkInterface, NetworkGlobal,
 * NetworkRoute or NetworkDns object, and every one of these classes implements clone.
 */
package com.ibm.servicestation.network;

import java.util.List;

public interface INetworkAdmin {

    public abstract NetworkInterface getInterfaceByName(String name);

    public abstract List<NetworkInterface> getInterfaces();

    public abstract void updateInterface(
            com.ibm.servicestation.network.NetworkInterface config);

    public abstract NetworkGlobal getGlobal();

    public abstract void setGlobal(
            com.ibm.servicestation.network.NetworkGlobal config);

    public abstract List<NetworkRoute> getRoutes();

    public abstract void updateRoute(
            com.ibm.servicestation.network.NetworkRoute route);

    public abstract void addRoute(
            com.ibm.servicestation.network.NetworkRoute route);

    public abstract void deleteRoute(
            com.ibm.servicestation.network.NetworkRoute route);

    public abstract NetworkDns getDns();

    public abstract void setDns(
            com.ibm.servicestation.network.NetworkDns config);

    public abstract boolean isRestartRequired();

    /**
     * A route's PID is the string that NetworkRoute.createPid builds by hashing the route's
     * destination, mask, gateway and interface name, so two routes with equal fields get the same
     * PID.
     */
    public abstract NetworkRoute getRouteByPid(String pid); 
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

}
