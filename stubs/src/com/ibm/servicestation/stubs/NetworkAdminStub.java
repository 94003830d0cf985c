/*
 * Stand-in for the appliance's network service (network.INetworkAdmin): the appliance's host name,
 * domain, default gateway, name servers and its one interface eth0, kept in memory (it never
 * touches this machine's network). As the appliance's service does, it writes them after each
 * change into the configuration com.ibm.servicestation.ExternalInterface (the netif.* keys of
 * network.INetworkInterface), which a backup records, and starts from that configuration; without
 * one eth0 takes its address by DHCP. Routes and the restart flag are not supported.
 */
package com.ibm.servicestation.stubs;

import static com.ibm.servicestation.network.INetworkInterface.ADDRESS;
import static com.ibm.servicestation.network.INetworkInterface.DHCP_ENABLE;
import static com.ibm.servicestation.network.INetworkInterface.DNS_DOMAIN;
import static com.ibm.servicestation.network.INetworkInterface.DNS_SERVER1;
import static com.ibm.servicestation.network.INetworkInterface.DNS_SERVER2;
import static com.ibm.servicestation.network.INetworkInterface.DNS_SERVER3;
import static com.ibm.servicestation.network.INetworkInterface.EXTERNAL_INTERFACE_PID;
import static com.ibm.servicestation.network.INetworkInterface.GATEWAY;
import static com.ibm.servicestation.network.INetworkInterface.HOSTNAME;
import static com.ibm.servicestation.network.INetworkInterface.SUBNET_MASK;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.network.NetworkRoute;

public class NetworkAdminStub implements INetworkAdmin {

	private static final String ETH0 = "eth0";
	private static final String[] DNS_SERVERS = { DNS_SERVER1, DNS_SERVER2, DNS_SERVER3 };

	private ConfigurationAdmin admin;
	private NetworkGlobal global = new NetworkGlobal();
	private NetworkDns dns = new NetworkDns();
	private NetworkInterface eth0 = new NetworkInterface();

	protected void setConfigurationAdmin(ConfigurationAdmin admin) {
		this.admin = admin;
	}

	protected void unsetConfigurationAdmin(ConfigurationAdmin admin) {
		this.admin = null;
	}

	protected synchronized void activate(ComponentContext ctx) throws IOException, InvalidSyntaxException {
		eth0.setName(ETH0);
		dns.setDhcpIfName(ETH0);
		Configuration[] configs = admin.listConfigurations("(service.pid=" + EXTERNAL_INTERFACE_PID + ")");
		if (configs == null)
			return;
		Dictionary<String, Object> props = configs[0].getProperties();
		global.setHostName((String) props.get(HOSTNAME));
		global.setDomainName((String) props.get(DNS_DOMAIN));
		global.setDefaultGateway((String) props.get(GATEWAY));
		List<String> servers = new ArrayList<String>();
		for (String key : DNS_SERVERS) {
			if (props.get(key) != null)
				servers.add((String) props.get(key));
		}
		dns.setSearchServers(servers);
		if (Boolean.FALSE.equals(props.get(DHCP_ENABLE))) {
			dns.setNameServiceType(NameServiceType.STATIC);
			dns.setDhcpIfName(null);
			eth0.setAssignment(Assignment.STATIC);
		}
		eth0.setStaticAddress((String) props.get(ADDRESS));
		eth0.setStaticSubnetMask((String) props.get(SUBNET_MASK));
	}

	/**
	 * Writes the settings into the configuration, leaving out those not set.
	 */
	private void record() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		put(props, HOSTNAME, global.getHostName());
		put(props, DNS_DOMAIN, global.getDomainName());
		put(props, GATEWAY, global.getDefaultGateway());
		List<String> servers = dns.getSearchServers();
		for (int i = 0; i < DNS_SERVERS.length && i < servers.size(); i++)
			put(props, DNS_SERVERS[i], servers.get(i));
		props.put(DHCP_ENABLE, eth0.getAssignment() == Assignment.DYNAMIC);
		put(props, ADDRESS, eth0.getStaticAddress());
		put(props, SUBNET_MASK, eth0.getStaticSubnetMask());
		try {
			admin.getConfiguration(EXTERNAL_INTERFACE_PID, null).update(props);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void put(Hashtable<String, Object> props, String key, String value) {
		if (value != null)
			props.put(key, value);
	}

	private static NetworkDns copy(NetworkDns dns) {
		NetworkDns c = new NetworkDns();
		c.setSearchServers(dns.getSearchServers());
		c.setSearchDomains(dns.getSearchDomains());
		c.setDhcpIfName(dns.getDhcpIfName());
		c.setNameServiceType(dns.getNameServiceType());
		return c;
	}

	@Override
	public synchronized NetworkGlobal getGlobal() {
		return global.clone();
	}

	@Override
	public synchronized void setGlobal(NetworkGlobal config) {
		global = config.clone();
		record();
	}

	@Override
	public synchronized NetworkDns getDns() {
		return copy(dns);
	}

	@Override
	public synchronized void setDns(NetworkDns config) {
		dns = copy(config);
		record();
	}

	@Override
	public synchronized NetworkInterface getInterfaceByName(String name) {
		return ETH0.equals(name) ? eth0.clone() : null;
	}

	@Override
	public synchronized void updateInterface(NetworkInterface config) {
		if (!ETH0.equals(config.getName()))
			throw new IllegalArgumentException("No interface " + config.getName());
		eth0 = config.clone();
		record();
	}

	@Override
	public List<NetworkInterface> getInterfaces() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<NetworkRoute> getRoutes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateRoute(NetworkRoute route) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addRoute(NetworkRoute route) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteRoute(NetworkRoute route) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRestartRequired() {
		throw new UnsupportedOperationException();
	}

	@Override
	public NetworkRoute getRouteByPid(String pid) {
		throw new UnsupportedOperationException();
	}
}
