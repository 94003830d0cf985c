/*
 * Entry points for starting discovery as Eclipse Jobs and for listing the current discovery jobs.
 * Each start method takes an initiator string, the same kind of value DiscoveryContext and
 * DiscoveryEvent hold. The overloads narrow a run to one provider with a scope element or scope
 * set, or to an HMC or VMware site with a list of login scope sets.
 */
package com.ibm.servicestation.discovery;

import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

public interface IDiscoveryAdmin {

    final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022";

    public Job[] getDiscoveryJobs();
    
    public Job startFullDiscoveryJob(String initiator);
    public Job startScheduledDiscoveryJob(String initiator, String frequency, String schedule);

    /**
     * The boolean marks whether this full run was scheduled; the one-argument overload takes no
     * such flag.
     */
    public Job startFullDiscoveryJob(String initiator, boolean scheduled);

    public Job startDiscoveryJob(String initiator, String providerName, ScopeElement scopeElement);

    public Job startDiscoveryJob(String initiator, String providerName, ScopeSet scopeSet);

    public Job startHMCDiscoveryJob(String initiator, String site, List<ScopeSet> loginList);

    public Job startHMCDiscoveryJob(String initiator, String site, ScopeElement scopeElement,
            List<ScopeSet> loginList);

    public Job startVMwareDiscoveryJob(String initiator, String site, List<ScopeSet> loginList);

    public Job startVMwareDiscoveryJob(String initiator, String site, ScopeElement scopeElement,
            List<ScopeSet> loginList);
}
