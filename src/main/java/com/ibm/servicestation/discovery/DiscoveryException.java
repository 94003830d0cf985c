/*
 * Checked exception declared by IDiscoveryProvider.discover, so callers must handle a failed
 * discovery; the constructors mirror Exception's message, cause and message-plus-cause forms.
 */
package com.ibm.servicestation.discovery;

public class DiscoveryException extends Exception {

    static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DiscoveryException(String message) {
        super(message);
    }

    public DiscoveryException(Throwable throwable) {
        super(throwable);
    }
}
