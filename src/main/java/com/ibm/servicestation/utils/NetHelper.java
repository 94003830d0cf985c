package com.ibm.servicestation.utils;

import com.ibm.esa.utils.Assert;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Utility functions for network access.
 */
public final class NetHelper
{
  private static final String COPYRIGHT =
		"Example Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";

	/**
	 * Attempts to determine all addresses local to the current host.
	 * 
	 * @return A possibly empty list of {@link InetAddress}, or null if the
	 *         network interfaces cannot be queried
	 */
	@SuppressWarnings("rawtypes")
	public static List<InetAddress> getAllLocalUsingNetworkInterface()
	{
		// Collects every address on every interface, loopback and IPv6 included, in enumeration
		// order.
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();

		Enumeration e = null;
		try
		{
			e = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException ex)
		{
			// shouldn't happen really
			return null;
		}

		while (e.hasMoreElements())
		{
			NetworkInterface ni = (NetworkInterface) e.nextElement();
			Enumeration e2 = ni.getInetAddresses();
			while (e2.hasMoreElements())
			{
				addresses.add((InetAddress) e2.nextElement());
			}
		}
		
		return addresses;
	}

	/**
	 * Returns the fully qualified name of the local host.
	 * This can return null.
	 */
	public static String getFullyQualifiedLocalHostName()
	{
		ArrayList<String> names = new ArrayList<String>();

		try
		{
			InetAddress address = InetAddress.getLocalHost();
			String name = address.getHostName();
			// Only names that are not plain address strings are kept, because an unresolved lookup
			// returns the address text itself.
			if (!isIP(name))
			{
				names.add(name);
			}

			name = address.getCanonicalHostName();
			if (!isIP(name))
			{
				names.add(name);
			}
		}
		catch (Exception e)
		{
			// try another method
		}

		// Runs even when the first lookup succeeded. The NullPointerException thrown when no
		// address exists is swallowed here.
		try
		{
			InetAddress address = getLocalHostUsingNetworkInterface();
			String name = address.getHostName();
			if (!isIP(name))
			{
				names.add(name);
			}
		}
		catch (Exception e)
		{
		}

		String hostName = "";
		// The longest name wins as the most qualified, and on equal length the earlier one stays.
		// For "srv" and "srv.lab.local", the second is returned.
		for (String name : names)
		{
			if (name.length() > hostName.length())
			{
				hostName = name;
			}
		}

		if (hostName.length() != 0)
		{
			return hostName;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the IP address of the specified host.
	 * 
	 * @param hostname
	 *            the host name or address
	 * @return the ip as 'xxx.xxx.xxx.xxx', or null in case the host is an
	 *         unresolvable
	 */
	public static String getHostIp(String hostname)
	{
		Assert.isNotNull(hostname);

		// Normalized so loopback names match regardless of case or surrounding spaces.
		hostname = hostname.trim().toLowerCase();

		// A loopback name maps to this machine's real address, so it compares equal to the host's
		// own IP.
		if (isLoopbackAddress(hostname))
		{
			return NetHelper.getLocalHostIp();
		}

		try
		{
			InetAddress host = InetAddress.getByName(hostname);
			return host.getHostAddress();
		}
		catch (UnknownHostException ex)
		{
			return null;
		}
	}

	/**
	 * @return the host name
	 */
	public static String getHostName(String ip)
	{
		try
		{
			InetAddress host = InetAddress.getByName(ip);
			return host.getHostName().toLowerCase();
		}
		catch (UnknownHostException ex)
		{
			return null;
		}
	}

	public static InetAddress getLocalHostInetAddress()
	{
		try
		{
			return InetAddress.getLocalHost();
		}
		catch (UnknownHostException uhe)
		{
		}

		// Fallback when the resolver fails; it throws NullPointerException if no IPv4 address
		// exists.
		return getLocalHostUsingNetworkInterface();
	}

	/**
	 * @return the ip as xxx.xxx.xxx.xxx of the local host
	 */
	public static String getLocalHostIp()
	{
		InetAddress address = NetHelper.getLocalHostInetAddress();

		/*
		 * Check whether this is a loopback address. If so then try to get a
		 * 'real' ip address.
		 */
		String hostIP = address.getHostAddress();
		// Only 127.0.0.x counts as loopback here.
		if (!hostIP.startsWith("127.0.0."))
			return hostIP;

		/* Now see whether we can find a 'real' ip address */
		address = NetHelper.getLocalHostUsingNetworkInterface();
		// This may still be a loopback address when the host has no other IPv4 address.
		return address.getHostAddress();
	}

	/**
	 * @return the host name of the local host
	 */
	public static String getLocalHostName()
	{
		InetAddress address = NetHelper.getLocalHostInetAddress();

		return address.getHostName();
	}

	/**
	 * Attempts to determine the local host (non-loopback) using the
	 * NetworkInterface's lst if storing all the network interfaces for this
	 * machine. IF the host only has a loopback address 127.0.0.1, then that is
	 * used, there is no choice.
	 * 
	 * @throws NullPointerException
	 *             if no address can be found.
	 */

	public static InetAddress getLocalHostUsingNetworkInterface()
	{
		// If the interfaces cannot be queried this is null, and the loop below throws
		// NullPointerException.
		List<InetAddress> addresses = getAllLocalUsingNetworkInterface();
		InetAddress loopbackAddress = null;
		String adr;
		
       
	  // IPv6 is skipped. The first non-loopback IPv4 address wins, and the last loopback seen is
	  // kept as a fallback.
	  for(InetAddress address: addresses) {
       if(address instanceof Inet6Address)
	         continue;
		adr = address.getHostAddress();

		if (isLoopbackAddress(adr))
		{
 
		   loopbackAddress = address;
		   continue;
    	}
		   
	    return address;
     }

		if (loopbackAddress != null)
		{
			return loopbackAddress;
		}
		else
		{
			// no IPv4 address found at all
			throw null;
		}
	}

	/**
	 * @return true if the provided address looks like an ipv4 or ipv6 address
	 */
	private static boolean isIP(String address)
	{
		// if there are colons in the address, then ipv6 is used.
		if (address.indexOf(':') != -1)
		{
			return true;
		}
		// This is a shape check only: any mix of digits and dots passes, so an empty string or
		// "999.1" counts as an IP.
		for (int i = 0; i < address.length(); i++)
		{
			// we should have only digits and dots in addresses
			char c = address.charAt(i);
			if (!Character.isDigit(c) && c != '.')
				return false;
		}
		return true;
	}

	/**
	 * @return true if the provided hostname is a loopback address or resolves
	 *         to the local host
	 */
	public static boolean isLocalHost(String hostname)
	{
		Assert.isNotNull(hostname);

		hostname = hostname.trim().toLowerCase();

		// is it a loopback address?
		if (isLoopbackAddress(hostname))
			return true;

		String targetHostIp = getHostIp(hostname);
		if (isLoopbackAddress(targetHostIp))
			return true;

		String localHostIp = getLocalHostIp();
		return localHostIp.equals(targetHostIp);
	}

	/**
	 * @return true if the provided address is in the ipv4 loop back address
	 *         range or is "localhost"
	 */
	private static boolean isLoopbackAddress(String address)
	{
		return address != null && (address.startsWith("127.0.0.") || "localhost".equalsIgnoreCase(address));
	}

	/**
	 * @return true if the provided hostnames point to IPs which are identical
	 *         or both point to the same loopback interface
	 */
	public static boolean sameIp(String host1, String host2)
	{
		Assert.isNotNull(host1);
		Assert.isNotNull(host2);
		
		// Two loopback results match without further lookup. A single loopback is replaced by the
		// local IP, so "localhost" equals the machine's own name.
		String ip1 = getHostIp(host1);
		boolean ip1IsLocalHost = false;
		if (isLoopbackAddress(ip1)) {
			ip1IsLocalHost = true;
		}
		
		String ip2 = getHostIp(host2);
		boolean ip2IsLocalHost = false;
		if (isLoopbackAddress(ip2)) {
			ip2IsLocalHost = true;
		}
		
		// if both hosts point to a loopback interface, then they are the same
		if (ip1IsLocalHost && ip2IsLocalHost) {
			return true;
		}
		
		if (ip1IsLocalHost) {
			ip1 = getLocalHostIp();
		}
		
		if (ip2IsLocalHost) {
			ip2 = getLocalHostIp();
		}
		
		return ip1 != null && ip1.equals(ip2);
	}
}
