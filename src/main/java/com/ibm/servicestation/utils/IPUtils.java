/*
 * Converts dotted IPv4 strings to and from long values and counts the addresses in a range or
 * subnet. Apache Commons SubnetUtils does the subnet math, and CheckIpv4Address validation, read
 * as failed when validate returns non-null, guards the inputs.
 */
package com.ibm.servicestation.utils;

import com.ibm.servicestation.validation.CheckIpv4Address;

import org.apache.commons.net.util.SubnetUtils;

public class IPUtils {
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	public static long ipToLong(String ipAddress) {

		long result = 0;

		// Validate IPv4 format #.#.#.#
		CheckIpv4Address ipv4Check = CheckIpv4Address.instance();
		if (ipv4Check.validate(ipAddress) != null) {
			return result;
		}

		String[] atoms = ipAddress.split("\\.");

		for (int i = 3; i >= 0; i--) {
			result |= (Long.parseLong(atoms[3 - i]) << (i * 8));
		}

		return result & 0xFFFFFFFF;
	}

	public static long numberOfIpsInRange(String startAddress, String endAddress) {
		long startAddressLong = ipToLong(startAddress);
		long endAddressLong = ipToLong(endAddress);
		return endAddressLong - startAddressLong + 1;
	}

	public static long numberOfIpsInSubnet(String ipAddress, String mask) {
		// Validate IP address/mask formats #.#.#.#
		CheckIpv4Address ipv4Check = CheckIpv4Address.instance();
		if (ipv4Check.validate(ipAddress) != null || ipv4Check.validate(mask) != null) {
			return 0;
		}

		SubnetUtils utils = new SubnetUtils(ipAddress, mask);
		utils.setInclusiveHostCount(true);

		return utils.getInfo().getAddressCountLong();
	}

	public static String[] subnetToRange(String ipAddress, String subnetMask) {
		SubnetUtils utils = new SubnetUtils(ipAddress, subnetMask);
		utils.setInclusiveHostCount(true);

		return new String[] { utils.getInfo().getLowAddress(), utils.getInfo().getHighAddress() };
	}

	public static String longToIp(long longIP) {
		StringBuffer sbIP = new StringBuffer("");
		sbIP.append(String.valueOf((longIP >>> 24)));
		sbIP.append(".");
		sbIP.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
		sbIP.append(".");
		sbIP.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
		sbIP.append(".");
		sbIP.append(String.valueOf(longIP & 0x000000FF));
		return sbIP.toString();
	}
}
