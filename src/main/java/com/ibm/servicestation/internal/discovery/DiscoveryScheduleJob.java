/*
 * Defines a scheduled discovery job whose scope sets come from a stored string. That string is
 * either the marker "Full Discovery", which passes the whole model list to the inherited
 * full-discovery selection, or a comma separated list of scope set pids. For each listed pid that
 * names an enabled scope set, the job also adds hidden companion scope sets, found by rewriting
 * the name suffix, but only those that some access entry restricts to. The pid string is given
 * through setScopeSetsPids after construction and must be set before getScopeSets runs. No scope
 * elements are ever supplied.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
* The DiscoveryScheduleJob class is an extension of the {@link DiscoveryJob} class for running by a schedule.
*/
public class DiscoveryScheduleJob extends DiscoveryJob
{
	private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );
	
	// Instance attributes	
    private String scopeSetsPids_;		// "Full Discovery" or a comma separated sequence of scope set pids
    private String scheduleName_;
    /**
     * Kept only so toString can print the pid given to the constructor.
     */
    private String pid_;
    
    /**
     * The pid goes both to the base job through setJobPid and into pid_.
     */
    public DiscoveryScheduleJob( DiscoveryAdmin parent, String pid, String name ) 
    {
        super( parent, name );
        setJobPid( pid );
        pid_ = pid;
    }

    public String getScopeSetsPids( )
    {
        return scopeSetsPids_;
    }

    public String getScheduleName()
    {
        return scheduleName_;
    }

    /**
     * Builds the list afresh on every call from the model's current scope sets and access entries.
     * It returns an empty list when the model has no scope sets or the pid string is blank.
     */
    @Override
    protected List<ScopeSet> getScopeSets() throws Exception
    {
    	IModelApi api = parent_.getApi( );
        // Fetch all the scope sets
        List<ScopeSet> scopeSets = api.getScopeSetsUserThread(false);
        List<ScopeSet> enabledScopeSets = new ArrayList<ScopeSet>();
        // A null or empty model list ends the call before the pid string is read, so even "Full
        // Discovery" yields nothing here.
        if (scopeSets == null || scopeSets.size() == 0)
        {
        	logger.debug("No scope sets have been defined - exiting...");
        	return enabledScopeSets;
        }
        
        // Special handling if running full discovery at this point
        if ("Full Discovery".equalsIgnoreCase(scopeSetsPids_))
        {
        	// The marker is compared ignoring case, so "full discovery" also takes this branch,
        	// the same test isFullDiscovery uses.
        	enabledScopeSets = getFullDiscoveryEnabledScopeSetList(api, scopeSets);
        	return enabledScopeSets;
        }
       	// A string of only spaces, such as "  ", counts as no pids; scopeSetsPids_ must already be
       	// set here since trim is called on it.
       	if (scopeSetsPids_.trim().isEmpty())
       	{
       		logger.debug("No pids provided - exiting...");
       		return enabledScopeSets;
       	}
       	
        
        // Two lookups over the same scope sets: by pid for the listed entries and by name for the
        // hidden companions; when two sets share a key, the later one in the model list wins.
        HashMap<String, ScopeSet> scopeSetPidMap = new HashMap<String, ScopeSet>();
        HashMap<String, ScopeSet> scopeSetNameMap = new HashMap<String, ScopeSet>();
        for (ScopeSet scopeSet : scopeSets)
        {
        	scopeSetPidMap.put(scopeSet.getPid(), scopeSet);
        	scopeSetNameMap.put(scopeSet.getName(), scopeSet); 
        }
        
        // Get the list of access entries that have a restriction pid
        // key is the restrictedScopeSetPid.  Values are not needed.
        List<AccessEntry> accessEntryList = api.getAccessEntriesUserThread();
        // Used as a set of restricted scope set pids; a hidden companion counts as having
        // credentials only when its pid is a key here.
        HashMap<String, AccessEntry> accessEntryRestrictedMap = new HashMap<String, AccessEntry>();
        for (AccessEntry accessEntry : accessEntryList)
        {
        	String restrictedScopeSetPid = accessEntry.getScopeRestrictionPid();
        	// Entries with a null or empty restriction pid restrict nothing and are left out.
        	if (restrictedScopeSetPid != null && !restrictedScopeSetPid.isEmpty())
        	{
        		accessEntryRestrictedMap.put(restrictedScopeSetPid, null);
        	}
        }
        
        // if we got here, we have a non-empty string of comma separated scope set pids
        String[] scopeSetsPidArray = scopeSetsPids_.split(",");
        // Each piece is used exactly as split, so "a, b" looks up " b" with its leading space;
        // results follow the order of the string.
        for (String pid : scopeSetsPidArray)
        {
        	ScopeSet scopeSet = scopeSetPidMap.get(pid);
        	// A pid that matches no scope set, or one whose set is disabled, is skipped without
        	// logging.
        	if (scopeSet != null && scopeSet.isEnabled())
        	{
        		enabledScopeSets.add(scopeSet);
        		
        		// check to see if this is a dynamic scope set for hmc or vmware,
        		// if so, add the corresponding hidden scope set if it has credentials
        		String scopeSetName = scopeSet.getName();
        		// The endsWith test alone picks the family; for "Lab_HMCCrt_" the companions
        		// looked up are "Lab_AIX_HMCCrt_", "Lab_LINUX_HMCCrt_" and "Lab_VIOS_HMCCrt_".
        		if (scopeSetName.endsWith("_HMCCrt_"))
        		{
        			String hiddenScopeSetName = scopeSetName.replace("_HMCCrt_", "_AIX_HMCCrt_");
        			ScopeSet hiddenScopeSet = scopeSetNameMap.get(hiddenScopeSetName);
        			if (hiddenScopeSet != null)
        			{
        				// Companions are added on credentials alone, without checking their own
        				// enabled flag; a companion that can't be found is logged as an error and
        				// the loop goes on.
        				if (accessEntryRestrictedMap.containsKey(hiddenScopeSet.getPid()))
        				{
        					enabledScopeSets.add(hiddenScopeSet);
        				}
        				else
        				{
        					logger.debug("Hidden AIX scope set for HMC has no credentials: " + hiddenScopeSetName);
        				}
        			}
            		else
            		{
            			logger.error("Unable to find AIX scope set for HMC Dynamic Scope Set: " + hiddenScopeSetName);
            		}
        			
        			hiddenScopeSetName = scopeSetName.replace("_HMCCrt_", "_LINUX_HMCCrt_");
        			hiddenScopeSet = scopeSetNameMap.get(hiddenScopeSetName);
        			if (hiddenScopeSet != null)
        			{
        				if (accessEntryRestrictedMap.containsKey(hiddenScopeSet.getPid()))
        				{
        					enabledScopeSets.add(hiddenScopeSet);
        				}
            			else
            			{
            				logger.debug("Hidden Linux scope set for HMC has no credentials: " + hiddenScopeSetName);
            			}
        			}
            		else
            		{
            			logger.error("Unable to find Linux scope set for HMC Dynamic Scope Set: " + hiddenScopeSetName);
            		}
        			
            		hiddenScopeSetName = scopeSetName.replace("_HMCCrt_", "_VIOS_HMCCrt_");
        			hiddenScopeSet = scopeSetNameMap.get(hiddenScopeSetName);
        			if (hiddenScopeSet != null)
        			{
        				if (accessEntryRestrictedMap.containsKey(hiddenScopeSet.getPid()))
        				{
        					enabledScopeSets.add(hiddenScopeSet);
        				}
            			else
            			{
            				logger.debug("Hidden VIOS scope set for HMC has no credentials: " + hiddenScopeSetName);
            			}
        			}
            		else
            		{
            			logger.error("Unable to find VIOS scope set for HMC Dynamic Scope Set: " + hiddenScopeSetName);
            		}
        		}
        		else if (scopeSetName.endsWith("_VmwareCrt_"))
        		{
        			// VMware sets have two companions; for "Lab_VmwareCrt_" they are
        			// "Lab_LINUX_VmwareCrt_" and "Lab_WINDOWS_VmwareCrt_", each added only when an
        			// access entry restricts to its pid.
        			String hiddenScopeSetName = scopeSetName.replace("_VmwareCrt_", "_LINUX_VmwareCrt_");
        			ScopeSet hiddenScopeSet = scopeSetNameMap.get(hiddenScopeSetName);
        			if (hiddenScopeSet != null)
        			{
        				if (accessEntryRestrictedMap.containsKey(hiddenScopeSet.getPid()))
        				{
        					enabledScopeSets.add(hiddenScopeSet);
        				}
            			else
            			{
            				logger.debug("Hidden Linux scope set for VMware has no credentials: " + hiddenScopeSetName);
            			}
        			}
            		else
            		{
            			logger.error("Unable to find Linux scope set for VMware Dynamic Scope Set: " + hiddenScopeSetName);
            		}
        			
            		hiddenScopeSetName = scopeSetName.replace("_VmwareCrt_", "_WINDOWS_VmwareCrt_");
        			hiddenScopeSet = scopeSetNameMap.get(hiddenScopeSetName);
        			if (hiddenScopeSet != null)
        			{
        				if (accessEntryRestrictedMap.containsKey(hiddenScopeSet.getPid()))
        				{
        					enabledScopeSets.add(hiddenScopeSet);
        				}
            			else
            			{
            				logger.debug("Hidden Windows scope set for VMware has no credentials: " + hiddenScopeSetName);
            			}

        			}
            		else
            		{
            			logger.error("Unable to find Windows scope set for VMware Dynamic Scope Set: " + hiddenScopeSetName);
            		}
        		}
        	}
        	
        }
    	    	
        // Each listed set appears in pid order, followed directly by its qualifying companions.
        return enabledScopeSets;
    }

    /**
     * A schedule selects work only through scope sets, so this is always a new empty list.
     */
    @Override
    protected List<ScopeElement> getScopeElements() throws Exception
    {
        return new ArrayList<ScopeElement>();
    }

    /**
     * Uses the same case-insensitive test as getScopeSets, so both agree on which strings mean
     * full discovery; a null pid string gives false.
     */
    @Override
    public boolean isFullDiscovery( )
    {
        return "Full Discovery".equalsIgnoreCase( scopeSetsPids_ );
    }

    public void setScheduleName( String scheduleName )
    {
        scheduleName_ = scheduleName;
    }

    public void setScopeSetsPids( String scopeSetsPids )
    {
        scopeSetsPids_ = scopeSetsPids;
    }

    /**
     * Asks parent_ to decide, passing this job.
     */
    public boolean shouldRun()
    {
        return parent_.shouldRun( this );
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
            // If reading the scopes throws, the exception is dropped and the text ends with
            // "getScopes()=]", so toString does not fail on it.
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

    /**
     * Returns true, unlike the other job classes here, which all return false.
     */
    @Override
    public boolean isDiscoverySchedule( )
    {
        return true;
    }
}
