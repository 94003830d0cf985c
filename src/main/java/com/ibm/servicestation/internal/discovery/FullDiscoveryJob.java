/*
 * Defines a discovery job that always reports full discovery. Each time its scope sets are
 * requested, it fetches them from the model and passes them to the inherited full-discovery
 * selection. It supplies no individual scope elements and is not treated as a schedule.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

/**
* The FullDiscoveryJob class is an extension of the {@link DiscoveryJob} class for running Full Discovery
*/
public class FullDiscoveryJob extends DiscoveryJob
{
	private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );
	
	// Instance attributes	
    private String pid_;
    
    /**
     * The pid is passed to setJobPid and also kept in pid_ for toString.
     */
    public FullDiscoveryJob( DiscoveryAdmin parent, String pid, String name ) 
    {
        super( parent, name );
        setJobPid( pid );
        pid_ = pid;
    }

    @Override
    protected List<ScopeSet> getScopeSets() throws Exception
    {
    	IModelApi api = parent_.getApi( );
        // Fetch all the scope sets
        List<ScopeSet> scopeSets = api.getScopeSetsUserThread(false);
        
        // With no scope sets in the model the selection is skipped and a new empty list is
        // returned.
        if (scopeSets == null || scopeSets.size() == 0)
        {
        	logger.debug("Full discovery has not defined scope sets - exiting...");
        	return new ArrayList<ScopeSet>();
        }
        
        // Which sets are kept is decided by getFullDiscoveryEnabledScopeSetList, the same call
        // DiscoveryScheduleJob makes for its "Full Discovery" marker.
        return getFullDiscoveryEnabledScopeSetList(api, scopeSets);
    }

    @Override
    protected List<ScopeElement> getScopeElements() throws Exception
    {
        return new ArrayList<ScopeElement>();
    }

    @Override
    public boolean isFullDiscovery( )
    {
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
            builder.append( this.getClass().getSimpleName() );
            builder.append( " [pid=" );
            builder.append( pid_ );
            builder.append( ", getName()=" );
            builder.append( getName() );
            builder.append( ", getState()=" );
            builder.append( getState() );
            builder.append( ", getScopes()=" );
            // A failure reading the scopes is swallowed, leaving "getScopes()=" empty so toString
            // itself does not throw.
            try
            {
                builder.append( getScopeSetsAndScopeElements() );
            }
            catch ( Exception e )
            {
                // Just ignore
            }
            builder.append( "]" );
    
            return builder.toString();
    }

    @Override
    public boolean isDiscoverySchedule( )
    {
        return false;
    }
}
