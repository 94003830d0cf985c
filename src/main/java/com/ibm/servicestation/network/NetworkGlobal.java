package com.ibm.servicestation.network;

/**
 * Host-wide settings: host name, domain, and the default gateway with its interface name. All
 * fields start null.
 */
public class NetworkGlobal implements Cloneable {
	final static String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Acme Systems Inc. 2011, " + 2022;

	/*
	 * The default gateway for all traffic that does not have a
	 * more specific route.
	 */
	private String defaultGateway;
	private String defaultGatewayIfName;
	private String domain;
	private String hostname;

	/**
	 * Every field is an immutable String, so this shallow copy is fully independent of the
	 * original.
	 */
	public NetworkGlobal clone() {
		try {
			return (NetworkGlobal) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(); // should never happen
		}
	}

	/**
	 * Gets the default gateway for all traffic that does not have a more
	 * specific route.
	 * 
	 * @return the default gateway.
	 */
	public String getDefaultGateway() {
		return defaultGateway;
	}

	/**
	 * Paired with getDefaultGateway. Stays null until set.
	 */
	public String getDefaultGatewayIfName() {
		return defaultGatewayIfName;
	}

	/**
	 * Gets the domain name.
	 * 
	 * @return the domain name.
	 */
	public String getDomainName() {
		return domain;
	}

	/**
	 * Gets the host name.
	 * 
	 * @return the host name.
	 */
	public String getHostName() {
		return hostname;
	}

	/**
	 * Sets the default gateway for all traffic that does not have a more
	 * specific route.
	 * 
	 * @param defaultGateway
	 *            the default gateway.
	 */
	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public void setDefaultGatewayIfName(String defaultGatewayIfName) {
		this.defaultGatewayIfName = defaultGatewayIfName;
	}

	/**
	 * Sets the domain name.
	 * 
	 * @param domain
	 *            the domain name.
	 */
	public void setDomainName(String domain) {
		this.domain = domain;
	}

	/**
	 * Sets the host name.
	 * 
	 * @param name
	 *            the host name.
	 */
	public void setHostName(String name) {
		hostname = name;
	}

	public String toString() {
		return String
				.format("NetworkGlobalConfig [ "
						+ " getHostName=%s, "
						+ "getDomainName=%s, "
						+ "getDefaultGateway=%s, "
						+ "getDefaultGatewayIfName=%s]",
						getHostName(), getDomainName(), getDefaultGateway(),
						getDefaultGatewayIfName());
	}

}
