package com.ibm.servicestation.network;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class NetworkInterface implements Cloneable {
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

	/**
	 * Sorts by name in case-sensitive String order. A null name sorts as the empty string, so it
	 * comes ahead of every other name.
	 */
	public static Comparator<NetworkInterface> OrderByName = new Comparator<NetworkInterface>() {
		public int compare(NetworkInterface first, NetworkInterface second) {
			return first.getComparable().compareTo(second.getComparable());
		}
	};

	private Assignment assignment = Assignment.DYNAMIC; // default
	private String name;
	private NetworkType networkType = NetworkType.PRIVATE; // default
	private Map<String, Object> props = new HashMap<String, Object>();
	private String address;
	private String subnetMask;

	/**
	 * This is a shallow copy. The clone shares the props map with the original, so setProperties
	 * on either object changes both.
	 */
	public NetworkInterface clone() {
		try {
			return (NetworkInterface) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(); // should never happen
		}
	}

	/**
	 * Gets the interface assignment.
	 * 
	 * @return the interface assignment.
	 */
	public Assignment getAssignment() {
		return assignment;
	}

	private String getComparable() {
		String s = getName();
		if (s == null)
			s = "";
		return s;
	}

	/**
	 * Gets the all encompassing name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the network type.
	 * 
	 * @return the network type.
	 */
	public NetworkType getNetworkType() {
		return networkType;
	}

	/**
	 * Gets the network interface properties.
	 * 
	 * @return the network interface properties.
	 */
	public Map<String, Object> getProperties() {
		// This is a read-only view of the live map, so later setProperties calls show through it.
		return Collections.unmodifiableMap(props);
	}

	/**
	 * Gets the static IP address.
	 * 
	 * @return the static IP address.
	 */
	public String getStaticAddress() {
		return address;
	}

	/**
	 * Gets the static subnet mask.
	 * 
	 * @return the static subnet mask.
	 */
	public String getStaticSubnetMask() {
		return subnetMask;
	}

	/**
	 * Sets the interface assignment.
	 * 
	 * @param assignment
	 *            the interface assignment.
	 */
	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;
	}

	/**
	 * Sets the all encompassing name
	 * 
	 * @param name
	 *            the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the network type.
	 * 
	 * @param networkType
	 *            the network type.
	 */
	public void setNetworkType(NetworkType networkType) {
		this.networkType = networkType;
	}

	/**
	 * Sets the network interface properties.
	 * 
	 * @param map
	 *            the network interface properties.
	 */
	public void setProperties(Map<String, Object> map) {
		// Copies the entries into the map this object owns. Passing this object's own
		// getProperties() view empties it, because clear runs before putAll. A null map throws.
		props.clear();
		props.putAll(map);
	}

	/**
	 * Sets the static IP address.
	 * 
	 * @param address
	 *            the static IP address.
	 */
	public void setStaticAddress(String address) {
		this.address = address;
	}

	/**
	 * Sets the static subnet mask.
	 * 
	 * @param mask
	 *            the static subnet mask.
	 */
	public void setStaticSubnetMask(String mask) {
		subnetMask = mask;
	}

	public String toString() {
		return String
				.format("NetworkInterface [name=%s, networkType=%s, assignment=%s, staticAddress=%s, staticSubnetMasks=%s]",
						getName(), getNetworkType(), getAssignment(),
						getStaticAddress(), getStaticSubnetMask());
	}
}
