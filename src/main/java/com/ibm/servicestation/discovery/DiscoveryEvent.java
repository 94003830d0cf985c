/*
 * Describes a change in a discovery run's state for IDiscoveryListener.updated: the OSGi service
 * reference it concerns, a running or done type, the initiator and the full flag. All fields are
 * final and set once by the constructor, so an event cannot change after it is built.
 */
package com.ibm.servicestation.discovery;

import org.osgi.framework.ServiceReference;

public final class DiscoveryEvent {

    /**
     * Distinct bit values 1 and 2 for the type field; the constructor accepts any int and does not
     * check for one of these.
     */
    public static final int DISCOVERY_RUNNING = 0x1;
    public static final int DISCOVERY_DONE = 0x2;
    static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";
    private final boolean fullDiscovery;
    private final String initiator;
    private final ServiceReference<?> ref;
    private final int type;

    public DiscoveryEvent(ServiceReference<?> ref, int type, String initiator, boolean full) {
        this.ref = ref;
        this.type = type;
        this.initiator = initiator;
        this.fullDiscovery = full;
    }

    public String getInitiator() {
        return this.initiator;
    }

    public ServiceReference<?> getServiceReference() {
        return this.ref;
    }

    public int getType() {
        return this.type;
    }

    public boolean isFullDiscovery() {
        return this.fullDiscovery;
    }

    @Override
    public String toString() {
        // The type is printed as its raw number, so a done event shows type=2.
        return String.format("DiscoveryEvent [ref=%s, type=%s, fullDiscovery=%s, initiator=%s]", this.ref,
                this.type, this.fullDiscovery, this.initiator);
    }
}
