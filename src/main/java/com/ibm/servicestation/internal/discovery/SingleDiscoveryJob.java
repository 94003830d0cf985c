/*
 * Carries at most one scope set and one scope element, each given through a setter, and hands them
 * to the base job as one-item lists.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.ArrayList;
import java.util.List;

/**
* The SingleDiscoveryJob class is an extension of the {@link DiscoveryJob} class to be used by single discovery nodes
*/
public class SingleDiscoveryJob extends DiscoveryJob
{
    private ScopeElement scope;
    private ScopeSet set;

    public SingleDiscoveryJob( DiscoveryAdmin parent, String name )
    {
        super( parent, name );
    }

    /**
     * A new list is built on each call, holding the set if one was given and nothing otherwise, so
     * changes to the returned list do not reach the job.
     */
    @Override
    protected List<ScopeSet> getScopeSets() throws Exception
    {
        List<ScopeSet> scopeSets = new ArrayList<ScopeSet>();
        if ( set != null )
        {
            scopeSets.add( set );
        }
        return scopeSets;
    }

    /**
     * Same as getScopeSets: one element, or an empty list when none was set.
     */
    @Override
    protected List<ScopeElement> getScopeElements() throws Exception
    {
        List<ScopeElement> scopeElements = new ArrayList<ScopeElement>();
        if ( scope != null )
        {
            scopeElements.add( scope );
        }
        return scopeElements;
    }

    @Override
    public boolean isFullDiscovery()
    {
        return false;
    }
    
    public void setScope( ScopeElement scope )
    {
        this.scope = scope;
    }

    public void setScopeSet( ScopeSet scopeSet )
    {
        this.set = scopeSet;
    }

    @Override
    public boolean isDiscoverySchedule( )
    {
        return false;
    }
}
