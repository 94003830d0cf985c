package com.ibm.servicestation.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DNS settings. The name service type defaults to DHCP, and both lists start empty.
 */
public class NetworkDns implements Cloneable{
	final static String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Acme Systems Inc. 2011, " + 2022;
	private List<String> servers = new ArrayList<String>();
	private List<String> suffixes = new ArrayList<String>();
	private String dhcpIfName;
	private NameServiceType nsType = NameServiceType.DHCP;

	/**
	 * The clone gets its own copies of the server and suffix lists, so setting either list on one
	 * object does not change the other.
	 */
	public NetworkDns clone() {
		try {
			NetworkDns copy = (NetworkDns) super.clone();
			copy.servers = new ArrayList<String>(servers);
			copy.suffixes = new ArrayList<String>(suffixes);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(); // should never happen
		}
	}

	/**
	 * Gets the name of the interface that provides DHCP names
	 * @return
	 *         - the name 
	 */
	public String getDhcpIfName() {
		return dhcpIfName;
	}

	/**
	 * Gets the name service type.
	 * 
	 * @return the name service type.
	 */
	public NameServiceType getNameServiceType() {
		return nsType;
	}

	/**
	 * Gets the domain suffixes that are appended to unknown host names.
	 * 
	 * @return an unmodifiable list containing the domain suffixes.
	 */
	public List<String> getSearchDomains() {
		// This is a read-only view of the live list, so later setSearchDomains calls show through
		// it.
		return Collections.unmodifiableList(suffixes);
	}

	/**
	 * Gets the ip addresses of the DNS servers that are queried for name
	 * resolutions.
	 * 
	 * @return an unmodifiable list of IP addresses.
	 */
	public List<String> getSearchServers() {
		return Collections.unmodifiableList(servers);
	}

	/**
	 * Sets the name of the interface that provides DHCP servers
	 * @param  ifName the name 
	 */
	public void setDhcpIfName(String ifName) {
		dhcpIfName = ifName;
	}

	/**
	 * Sets the name service type.
	 * 
	 * @param nsType
	 *            the name service type.
	 */
	public void setNameServiceType(NameServiceType nsType) {
		this.nsType = nsType;
	}

	/**
	 * Sets the domain suffixes that are appended to unknown host names.
	 * 
	 * @param list
	 *            a list containing the domain suffixes.
	 */
	public void setSearchDomains(List<String> list) {
		// Copies the entries into the list this object owns. Passing this object's own
		// getSearchDomains() view leaves it empty, because clear runs before addAll. A null list
		// throws.
		suffixes.clear();
		suffixes.addAll(list);
	}

	/**
	 * Sets the ip addresses of the DNS servers that are queried for name
	 * resolutions.
	 * 
	 * @param list
	 *            a list of IP addresses.
	 */
	public void setSearchServers(List<String> list) {
		// The same rule as setSearchDomains applies here: passing this object's own view empties
		// the list, and null throws.
		servers.clear();
		servers.addAll(list);
	}

	public String toString() {
		return String.format(
				"NetworkGlobalConfig [ nameServiceType=%s, getDefaultGatewayIfName=%s, getSearchDomains=%s, getSearchServers=%s]",
				getNameServiceType(), 
				getDhcpIfName(),
				getSearchDomains(),
				getSearchServers());
	}
}
