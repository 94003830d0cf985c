package com.ibm.servicestation.notification;

/**
 * The settings of a remote notification receiver: whether it is enabled and the port it listens
 * on.
 */
public class ReceiverSettings {

    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    private final boolean enabled;
    private final int port;

    public ReceiverSettings(boolean enabled, int port) {
        this.enabled = enabled;
        this.port = port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPort() {
        return port;
    }
}
