/*
 * Defines the property keys for one interface: its hostname, DHCP switch, up to three DNS servers,
 * DNS domain, and static address, mask and gateway. Every key shares the prefix netif.
 */
package com.ibm.servicestation.network;

import java.util.Map;

public interface INetworkInterface {
	final static String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Systems Inc. 2011, "
			+ 2022;
	final static String EXTERNAL_INTERFACE_PID = "com.ibm.servicestation.ExternalInterface";

	/* These define all the network properties we are going to manipulate. */
	final static String HOSTNAME = "netif.hostname";
	final static String DHCP_ENABLE = "netif.dhcp.enable";
	final static String DNS_SERVER1 = "netif.dns.server1";
	final static String DNS_SERVER2 = "netif.dns.server2";
	final static String DNS_SERVER3 = "netif.dns.server3";
	final static String DNS_DOMAIN = "netif.dns.domain";
	final static String ADDRESS = "netif.static.address";
	final static String SUBNET_MASK = "netif.static.subnetmask";
	final static String GATEWAY = "netif.static.gateway";

	/**
	 * NetworkInterface has a method with the same signature, which returns an unmodifiable view of
	 * its map.
	 */
	public Map<String, Object> getProperties();
}
