/*
 * Callback that receives DiscoveryEvent notifications, whose type tells running from done.
 */
package com.ibm.servicestation.discovery;

public interface IDiscoveryListener {

    final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    void updated(DiscoveryEvent event);
}
