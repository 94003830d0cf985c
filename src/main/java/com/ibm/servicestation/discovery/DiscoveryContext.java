/*
 * Holds the settings of one discovery run, a full-or-partial flag and the initiator string, and is
 * the context object that IDiscoveryProvider.discover receives alongside its progress monitor.
 */
package com.ibm.servicestation.discovery;

public class DiscoveryContext implements Cloneable {

    static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    /**
     * Starts as false and the initiator as null until the setters run; toString prints a null
     * initiator as "null".
     */
    private boolean fullDiscovery;
    private String initiator;

    public boolean isFullDiscovery() {
        return this.fullDiscovery;
    }

    public void setFullDiscovery(boolean fullDiscovery) {
        this.fullDiscovery = fullDiscovery;
    }

    public String getInitiator() {
        return this.initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    @Override
    public String toString() {
        return String.format("DiscoveryContext [fullDiscovery=%s, initiator=%s]", this.fullDiscovery, this.initiator);
    }
}
