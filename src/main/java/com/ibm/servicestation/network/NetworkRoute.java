package com.ibm.servicestation.network;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A route entry identified by a PID hashed from destination, mask, gateway and interface name. The
 * setters leave the PID unchanged.
 */
public class NetworkRoute implements Cloneable {
    final static String COPYRIGHT =
            "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n"        +
            "(C) Copyright Acme Systems Inc. 2011, "            + 2022;

    private String destination_;
    private String gateway_;
    private String interfaceName_;
    private String subnetMask_;
    private String pid_;
    private RouteType routeType_;
    /**
     * New routes count as static until setStaticRoute(false) is called.
     */
    private boolean staticRoute_ = true;

    /*
     * Line types accepted by the NetworkRoute(String, int) constructor.
     * 
     * PROCFILE: a tab-separated line from the /proc/net/route file.
     * ROUTEFILE: a space-separated line of the form "dest/cidr via gateway dev interface".
     */

    public static final int PROCFILE = 1;
    public static final int ROUTEFILE = 2;

    /**
     * Leaves every field and the PID null. Fill the fields with setters, then call createPid.
     */
    public NetworkRoute() {

    }

    /**
     * Special system NetworkRoute Constructor
     * Constructor takes a string representation of a route, either from the file
     * at /proc/net/route or from a route file, and turns it into a NetworkRoute
     * Object for easy access.
     * 
     * @param routeLine
     *            String representation of the route line
     * @param lineType
     *            Integer that represents the filetype to parse PROCFILE or
     *            ROUTEFILE
     */

    public NetworkRoute(String routeLine, int lineType) {

        String[] tokenArr;
        // Fields are read by position: 0 is the interface, 1 the destination, 2 the gateway and 7
        // the mask. The line needs at least eight tab-separated fields in hex form, and the column
        // header line of /proc/net/route fails in convertHexToIP.
        if (lineType == PROCFILE) {
            tokenArr = routeLine.split("\t");
            interfaceName_ = tokenArr[0];
            destination_ = convertHexToIP(tokenArr[1]);
            gateway_ = convertHexToIP(tokenArr[2]);
            subnetMask_ = convertHexToIP(tokenArr[7]);
            createPid();
            if (getCalculatedRouteType() == RouteType.DEFAULT)
                destination_ = "default";
        }
        if (lineType == ROUTEFILE) {
            // Expects "dest/cidr via gateway dev interface" with single spaces. Tokens 1 and 3 are
            // the keywords and are not checked. A destination other than "default" that has no "/"
            // fails at tokArr2[1].
            tokenArr = routeLine.split(" ");
            String token = tokenArr[0];
            if (token.equals("default")) {
                destination_ = "0.0.0.0";
                subnetMask_ = "0.0.0.0";
            } else {
                String[] tokArr2 = token.split("/");
                destination_ = tokArr2[0];
                subnetMask_ = convertCIDRtoMask(tokArr2[1]);

            }
            gateway_ = tokenArr[2];
            interfaceName_ = tokenArr[4];
            createPid();
            if (destination_.equals("0.0.0.0")) {
                destination_ = "default";

            }
        }
    }

    /**
     * General NetworkRoute Constructor Takes in parameters of a route
     * 
     * @param adapt
     *            Interface name of the route
     * @param dst
     *            Destination IP address of the route
     * @param gate
     *            Gateway IP address for the route
     * @param msk
     *            Subnet Mask IP address for the route
     */
    public NetworkRoute(String adapt, String dst, String gate, String msk) {
        interfaceName_ = adapt;
        destination_ = dst;
        gateway_ = gate;
        subnetMask_ = msk;
        createPid();
        if (getCalculatedRouteType() == RouteType.DEFAULT)
            destination_ = "default";
    }

    public NetworkRoute clone() {
        try {
            return (NetworkRoute) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(); // should never happen
        }
    }
    /**
     * Private method that transforms an 8-digit hex value to a
     * String IP address in the following format: xxx.xxx.xxx.xxx Currently called
     * to convert the address fields of a route line from the /proc/net/route
     * file. Each pair of hex digits represents an octet of the IP address IN REVERSE
     * ORDER!!
     * 
     * @param octets
     *            Hex value representing four octets
     * @return String IP Address
     */
    private String convertHexToIP(String octets) {
        // Uses only the first eight hex digits, and the byte order is reversed. For example,
        // "0001A8C0" gives bytes 00 01 A8 C0 and returns 192.168.1.0.
        String temp = octets.trim();
        String firstOctet = Integer.toString(Integer.parseInt(temp.substring(0, 2), 16));
        String secondOctet = Integer.toString(Integer.parseInt(temp.substring(2, 4), 16));
        String thirdOctet = Integer.toString(Integer.parseInt(temp.substring(4, 6), 16));
        String fourthOctet = Integer.toString(Integer.parseInt(temp.substring(6, 8), 16));
        return fourthOctet + "." + thirdOctet + "." + secondOctet + "." + firstOctet;
    }

    /**
     * Transform CIDR notation to a subnet mask notation
     * 
     *
     * Subtracts 2^(32 - CIDR) from 2^32, transforms the result to hex and then
     * to an IP address
     * 
     * Ex: CIDR is 5; 2^32 - 2^27 gives 11111000 in the first octet, which
     * returns a mask of 248.0.0.0
     * 
     * @param cidr
     *            String, Number for CIDR notation
     * @return String subnetMask notation
     */
    private String convertCIDRtoMask(String cidr) {
        int cidrVal = Integer.parseInt(cidr);
        // Powers of two are exact in double. For a prefix of 24, 2^32 - 2^8 = 4294967040 =
        // 0xFFFFFF00, which gives 255.255.255.0. Only prefixes 1 to 32 produce the eight hex
        // digits the substrings below need.
        long mask = (long) Math.pow(2, 32) - (long) Math.pow(2, (32 - cidrVal));

        String hex = Long.toHexString(mask);
        String firstOctet = Integer.toString(Integer.parseInt(hex.substring(0, 2), 16));
        String secondOctet = Integer.toString(Integer.parseInt(hex.substring(2, 4), 16));
        String thirdOctet = Integer.toString(Integer.parseInt(hex.substring(4, 6), 16));
        String fourthOctet = Integer.toString(Integer.parseInt(hex.substring(6, 8), 16));

        return (firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet);
    }

    /**
     * Transform subnet mask notation to a CIDR notation
     * 
     *
     * Uses the bitCount method to count the bits for each octet
     * 
     * Ex: 1. Mask is 255.254.0.0; code will split up each octet, 2. Call the
     * Integer bitCount method to determine the number of bits in each octet, 3. For
     * the example above, the binary values would be 11111111, 11111110, 00000000,
     * 00000000, 4. Which converts into numbers 8, 7, 0, 0, 5. They are then
     * summated, producing output 15
     * 
     * @param mask
     *            String subnetMask
     * @return String CIDR notation
     */
    private String convertMasktoCIDR(String mask) {

        String[] tokens = mask.split("\\.");
        int cidr = 0;
        for (int i = 0; i < 4; i++) {
            cidr += Integer.bitCount(new Integer(tokens[i]));
        }
        return Integer.toString(cidr);
    }

    
    /**
     * This overloads rather than overrides Object.equals, so collection lookups and hashCode do
     * not use it. It compares interface, destination, gateway and mask only, and all four must be
     * non-null on the argument. PID, type and the static flag are ignored.
     */
    public  boolean equals(NetworkRoute rte) {
        if(rte.getNetworkIfName().equals(getNetworkIfName()) &&
                rte.getDestination().equals(getDestination()) &&
                rte.getGateway().equals(getGateway()) &&
                rte.getSubnetMask().equals(getSubnetMask())
                )
            return true;
            
        return false;
    }
    /**
     * Returns a string representation of the route in a command line ready format.
     * 
     * This method exists in addition to the toString() method for situations where
     * formatting the route differs significantly.
     * 
     */
    public String getRouteLine() {
        String divider = "";
        String outmask = "";

        if (!getDestination().equals("default")) {
            divider = "/";
            outmask = convertMasktoCIDR(getSubnetMask());
        }
        return getDestination() + divider + outmask + " via " + getGateway() + " dev " + getNetworkIfName();
    }

    /** An attempt at getting the route type of provided fields (aka "One off") */

    public RouteType getCalculatedRouteType() {

        if ("0.0.0.0".equals(getDestination()) || "default".equals(getDestination()))
            return RouteType.DEFAULT;
        if ("255.255.255.255".equals(getSubnetMask()))
            return RouteType.HOST;
        return RouteType.NETWORK;
    }

    /** Destination IP Address field of a route */
    public String getDestination() {
        return destination_;
    }

    /** Gateway IP Address field of a route */
    public String getGateway() {
        return gateway_;
    }

    /** NetworkInterface Name field of a route (ie. loopback or eth0) */
    public String getNetworkIfName() {
        return interfaceName_;
    }

    /** PID generated by the createPid method */
    public String getPid() {
        return pid_;
    }

    /** RouteType as enumerated by the RouteType enum */
    public RouteType getRouteType() {
        // Falls back to the calculated type while no type is stored.
        if (routeType_ == null)
            return getCalculatedRouteType();
        return routeType_;
    }

    /** Subnet Mask IP address field of a route */
    public String getSubnetMask() {
        return subnetMask_;
    }

    /** Boolean value for a static route */
    public boolean isStaticRoute() {
        return staticRoute_;
    }

    /** Set the Destination IP Address field of a route */
    public void setDestination(String destination) {
        destination_ = destination;
    }

    /** Set the Gateway IP address field of a route */
    public void setGateway(String gateway) {
        gateway_ = gateway;
    }

    /** Set the NetworkInterface Name field of a route */
    public void setNetworkIfName(String name) {
        interfaceName_ = name;
    }

    /** Set the PID of the route. */
    public void setPid(String pid) {
        pid_ = pid;
    }

    /**
     * Sets whether the route is static.
     * 
     * @param staticRoute
     *            Boolean value for whether the route will be static
     */
    public void setStaticRoute(boolean staticRoute) {
        staticRoute_ = staticRoute;
    }

    /** Set the Subnet Mask field of a route */
    public void setSubnetMask(String subnetMask) {
        subnetMask_ = subnetMask;
    }

    public String toString() {
        return String
                .format("NetworkRoute [pid=%s, routeType=%s, isStaticRoute=%s, destination=%s, subnetMask=%s, gateway=%s, interfaceName=%s]",
                        getPid(), getRouteType(), isStaticRoute(), getDestination(), getSubnetMask(), getGateway(),
                        getNetworkIfName());
    }

    /** Create the PID from the NetworkRoute "one off" data for the route Uses SHA-512 */
    public void createPid() {
        // Call this again after any setter so the PID follows the current fields.
        pid_ = createPid(destination_, subnetMask_, gateway_, interfaceName_);
    }

    /**
     * Method that hashes the concatenated route values with SHA-512 and keeps the
     * first and last 16 hex digits of the digest. It will be used to create a PID
     * for the route
     * 
     * @param args
     *            the route values to hash
     * @return String
     */
    private static String createPid(String... args) {
        // The values are joined with no separator, and a null value appends "null".
        StringBuffer s = new StringBuffer();
        for (String arg : args) {
            s.append(arg);
        }
        // A single zero byte goes into the digest ahead of the route text.
        byte[] salt = { 0 };
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.reset();

            // salt
            digest.update(salt);

            // generate and format hex string
            byte[] bytes = digest.digest(s.toString().getBytes("UTF-8"));
            // The 64 digest bytes give 128 uppercase hex digits. Keeping the first and last 16
            // yields a 32-character PID.
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }

            // return the first and last 16 hex digits
            String sha512Digest = sb.toString();
            int shar512Length = sha512Digest.length();
            return (sha512Digest.substring(0, 16) + sha512Digest.substring(shar512Length - 16, shar512Length));
        } catch (NoSuchAlgorithmException e) {
            // Checked exceptions are rethrown unchecked. UTF-8 is a standard charset on every Java
            // platform.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
