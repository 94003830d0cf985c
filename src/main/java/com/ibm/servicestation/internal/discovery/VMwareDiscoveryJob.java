/*
 * Holds externally supplied lists of scope sets and scope elements for a discovery run and returns
 * them to the base job, putting an empty list in place when none was given.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.ArrayList;
import java.util.List;

/**
* The VMwareDiscoveryJob class is an extension of the {@link DiscoveryJob} class For running VMware discovery
*/
public class VMwareDiscoveryJob extends DiscoveryJob
{
    private List<ScopeSet> scopeSetList_;
    private List<ScopeElement> vmwareScopeElementList_;

    public VMwareDiscoveryJob( DiscoveryAdmin parent, String name )
    {
        super( parent, name );
    }
    
    /**
     * A null list, whether never set or set to null, is replaced by a new empty list that is kept
     * for later calls.
     */
    @Override
    protected List<ScopeSet> getScopeSets() throws Exception
    {
        if ( scopeSetList_ == null )
        {
            scopeSetList_ = new ArrayList<ScopeSet>();
        }
        return scopeSetList_;
    }

    @Override
    protected List<ScopeElement> getScopeElements() throws Exception
    {
        if ( vmwareScopeElementList_ == null )
        {
            vmwareScopeElementList_ = new ArrayList<ScopeElement>();
        }

        return vmwareScopeElementList_;
    }

    @Override
    public boolean isFullDiscovery()
    {
        return false;
    }

    /**
     * The caller's list is stored as is, so its later changes are visible to the job.
     */
    public void setScopeSet( List<ScopeSet> scopeSetList )
    {
        scopeSetList_ = scopeSetList;
    }

    public void setScopeElement( List<ScopeElement> vmwareScopeElementList )
    {
        vmwareScopeElementList_ = vmwareScopeElementList;
    }

    @Override
    public boolean isDiscoverySchedule()
    {
        return false;
    }
}
