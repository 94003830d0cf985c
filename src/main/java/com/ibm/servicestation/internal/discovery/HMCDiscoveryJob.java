/*
 * Holds the scope sets and scope elements for a discovery run as lists supplied from outside
 * through setters, and returns them unchanged to the base job.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.ArrayList;
import java.util.List;

/**
* The HMCDiscoveryJob class is an extension of the {@link DiscoveryJob} class for running HMC Discovery
*/
public class HMCDiscoveryJob extends DiscoveryJob
{
	private List<ScopeSet> scopeSetList_;
	private List<ScopeElement> hmcScopeElementList_;

	public HMCDiscoveryJob( DiscoveryAdmin parent, String name )
	{
		super( parent, name );
	}
	
	/**
	 * Until a setter is called, or after one is given null, an empty list is created on first read
	 * and then kept, so later calls return that same list.
	 */
	@Override
	protected List<ScopeSet> getScopeSets() throws Exception
	{
		if(scopeSetList_ == null)
    	{
    		scopeSetList_  = new ArrayList<ScopeSet>();
    	}
        return scopeSetList_;
	}

	@Override
	protected List<ScopeElement> getScopeElements() throws Exception
	{
		if(hmcScopeElementList_ == null)
    	{
    		hmcScopeElementList_  = new ArrayList<ScopeElement>();
    	}
		
        return hmcScopeElementList_;
	}

	@Override
	public boolean isFullDiscovery()
	{
		return false;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it are seen by the job.
	 */
	public void setScopeSet(List<ScopeSet> scopeSet) 
	{
		scopeSetList_ = scopeSet;
	}
	
	public void setScopeElement(List<ScopeElement> hmcScopeElementList) 
	{
		hmcScopeElementList_ = hmcScopeElementList;
	}

	@Override
    public boolean isDiscoverySchedule( )
    {
        return false;
    }
	
}
