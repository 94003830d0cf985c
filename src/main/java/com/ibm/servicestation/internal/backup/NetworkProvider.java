/*
 * Restores the host name, DNS and eth0 settings of the external network interface from a backup
 * memento. prepare clears any earlier state, finds the memento whose pid is
 * EXTERNAL_INTERFACE_PID, reads its property children into a map, and builds up to three pending
 * objects plus a reference to the network admin service. commit, which depends on a prior prepare,
 * hands whichever objects exist to that admin service, while rollback only discards them. record
 * writes nothing, so this provider takes part in restores only.
 */
package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.utils.Memento;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;

public class NetworkProvider extends BackupProvider {
    /**
     * Copyright.
     */
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /** Logger */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());


    /** IP service PID of Linux network */
    public static final String EXTERNAL_INTERFACE_PID = "com.ibm.servicestation.ExternalInterface";

    /**
     * Property names looked up in the map from getProperties; the DHCP flag must be a Boolean and
     * the other values Strings, or the casts in prepare throw ClassCastException.
     */
    private static final String HOSTNAME = "netif.hostname";
    private static final String DHCP_ENABLE = "netif.dhcp.enable";
    private static final String DNS_SERVER1 = "netif.dns.server1";
    private static final String DNS_SERVER2 = "netif.dns.server2";
    private static final String DNS_SERVER3 = "netif.dns.server3";
    private static final String DNS_DOMAIN = "netif.dns.domain";
    private static final String ADDRESS = "netif.static.address";
    private static final String SUBNET_MASK = "netif.static.subnetmask";
    private static final String GATEWAY = "netif.static.gateway";

    public static final String ETH0 = "eth0";

    /**
     * Pending restore state set by prepare and cleared by cleanup; a null field means that part is
     * skipped in commit.
     */
    private NetworkGlobal global;
    private NetworkDns dns;
    private NetworkInterface eth0;
    private ServiceReference<?> admin;

    @Override
    public void commit() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_commit_begin);
        }
        // A missing admin reference only logs an error and commit still returns normally;
        // exceptions from the admin calls are logged and rethrown to the caller.
        try {
            // Make sure we have an admin provider
            if (admin == null) {
                logger.error("Missing network admin");
            }

            // Only restore if something is present
            else if (global != null || dns != null || eth0 != null) {
                // The service is released in the finally block below, so every get is balanced
                // even when a set call throws.
                INetworkAdmin na = (INetworkAdmin) Activator.context.getService(admin);
                try {
                    // Applied in the order global, DNS, interface; if one call throws, the later
                    // ones are not attempted.
                    if (global != null) {
                        na.setGlobal(global);
                        logger.debug("Global restored: " + global);
                    }
                    if (dns != null) {
                        na.setDns(dns);
                        logger.debug("DNS restored: " + dns);
                    }
                    if (eth0 != null) {
                        na.updateInterface(eth0);
                        logger.debug("eth0 restored: " + eth0);
                    }
                }
                finally {
                    Activator.context.ungetService(admin);
                }
            }
            else {
                logger.debug("Nothing to restore");
            }
        }
        catch (Exception e) {
            logger.error(NLS.bind(Messages.restore_prepare_error, e));
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_commit_end);
        }
    }

    @Override
    public void prepare(Memento root) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_prepare_begin);
        }
        // Cleanup
        cleanup();

        // Retrieve memento for IP service of Linux network
        Memento memento = findMemento(root.getChildren(getElementName()), "pid", EXTERNAL_INTERFACE_PID);
        System.out.println("MEMENTO: "+memento );
        if (memento == null) {
            logger.debug("Nothing to restore");
        }
        else {
            // Get all the attributes of the IP service
            Map<String, Object> props = getProperties(memento);

            // Admin services are optional
            admin = Activator.context.getServiceReference(INetworkAdmin.class.getName());
            if (admin == null) {
                logger.warn("Missing network admin");
            }

            // Pull out general data elements
            String host = (String) props.get(HOSTNAME);
            String gateway = (String) props.get(GATEWAY);
            String domain = (String) props.get(DNS_DOMAIN);
            Boolean enable = (Boolean) props.get(DHCP_ENABLE);
            String address = (String) props.get(ADDRESS);
            String subnet = (String) props.get(SUBNET_MASK);

            // Collect dns servers into a list removing any nulls
            String[] servers = new String[] { (String) props.get(DNS_SERVER1), (String) props.get(DNS_SERVER2),
                    (String) props.get(DNS_SERVER3) };

            // Build global details
            if (host != null) {
                global = new NetworkGlobal();
                global.setHostName(host);
                if (domain == null) {
                    domain = "localdomain";
                }
                global.setDomainName(domain);
                global.setDefaultGatewayIfName(ETH0);
                global.setDefaultGateway(gateway);
            }

            // Keeps server order and drops gaps, e.g. server1="a", server3="c" with no server2
            // gives [a, c].
            List<String> list = new ArrayList<String>();
            for (String server : servers) {
                if (server != null) {
                    list.add(server);
                }
            }

            // Without an enable flag, we have not DNS details
            if (enable != null) {
                dns = new NetworkDns();
                dns.setSearchServers(list);
                if (enable) {
                    dns.setNameServiceType(NameServiceType.DHCP);
                    dns.setDhcpIfName(ETH0);
                }
                else {
                    dns.setNameServiceType(NameServiceType.STATIC);
                }

                // Build IP parameters
                eth0 = new NetworkInterface();
                eth0.setName(ETH0);
                if (enable) {
                    eth0.setAssignment(Assignment.DYNAMIC);
                }
                else {
                    eth0.setAssignment(Assignment.STATIC);
                }
                // The static address and mask are set for either assignment mode and may be null.
                eth0.setStaticAddress(address);
                eth0.setStaticSubnetMask(subnet);
            }
            if (logger.isDebugEnabled()) {
            	logger.debug(String.format("Need to migrate, global: %s dns: %s eth0: %s", global, dns, eth0));
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_prepare_end);
        }
    }

    /**
     * Nothing is written on backup, so a memento for this PID comes only from another writer.
     */
    @Override
    public void record(Memento memento) throws Exception {
        // Do nothing
    }

    @Override
    public void rollback() {
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_rollback_begin);
        }
        cleanup();
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_rollback_end);
        }
    }

    /**
     * Clean up internal fields.
     */
    private void cleanup() {
        admin = null;
        global = null;
        dns = null;
        eth0 = null;
    }

    /**
     * Get all property name/value pairs from the specified memento.
     *
     * @param memento the memento whose property children are read
     * @return the property values by name
     */
    private Map<String, Object> getProperties(Memento memento) {
        // Entries with a name that fails isValidName or with a null value are left out; a repeated
        // name keeps the last value read.
        Map<String, Object> d = new HashMap<String, Object>();
        Memento[] props = memento.getChildren("property");
        if (props != null) {
            for (Memento p : props) {
                String name = p.getString("name");
                if (!isValidName(name)) {
                    logger.debug("Missing or bad name.");
                }
                else {
                    Object obj = p.getObject();
                    if (obj != null) {
                        d.put(name, obj);
                    }
                }
            }
        }
        return d;
    }
}
