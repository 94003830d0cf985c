package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeSet;

public class ScopeHelper
{	
    private static final String REGEX_HMC_PART_SUFFIX = "(.*)_LINUX_HMCCrt_|(.*)_AIX_HMCCrt_|(.*)_VIOS_HMCCrt_";
    private static final String REGEX_VMWARE_PART_SUFFIX = "(.*)_LINUX_VmwareCrt_|(.*)_WINDOWS_VmwareCrt_";
    
    /**
     * Hidden HMC and VMware scope sets count as 1, because the regexes must match the whole name,
     * such as "Rack1_AIX_HMCCrt_". Any other set counts its elements, and 0 when they are null. A
     * parent "_HMCCrt_" set is counted by elements.
     */
    public static long getNumberOfServerEquivalents( IModelApi modelApi, ScopeSet scopeSet )
    {
        // If it is HMC or vmware scope set let us return as 1. HMC/vmware counts as 1 Server as opposed to the no.of subordinate servers.
        if ( scopeSet.getName().matches( REGEX_HMC_PART_SUFFIX ) ||
        	scopeSet.getName().matches( REGEX_VMWARE_PART_SUFFIX ))
        {
        	return 1L;
        }
        
        int numberOfScopeElements = 0;
        // If scope set is not empty
        if (scopeSet.getScopeElements( ) != null)
        {
            numberOfScopeElements = scopeSet.getScopeElements( ).size( );
        }
        return numberOfScopeElements;
    }
    
}
