/*
 * Contract for one discovery source: discover gets a progress monitor and the run's context, and
 * signals failure by throwing DiscoveryException.
 */
package com.ibm.servicestation.discovery;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDiscoveryProvider {

    final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    void discover(IProgressMonitor monitor, DiscoveryContext context) throws DiscoveryException;
}
