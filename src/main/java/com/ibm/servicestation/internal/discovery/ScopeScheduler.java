package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.utils.PropertiesDocumentHelper;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

/**
* The ScopeScheduler class iterates scope sets and decides their eligibility for running
*/
public class ScopeScheduler
{
	private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );
	
	// Instance attributes
    private List<ScopeSet> scopeSets_;
    private int lastUsedScopeSetIndex_;
    private IModelApi modelApi_;
    private PropertiesDocumentHelper propHelper_;
    
    private static final String MAX_DISC_RETRIES = "com.ibm.servicestation.Discovery.maxDiscoveryRetries";
    private static final String MAX_DISC_RETRY_INTERVAL = "com.ibm.servicestation.Discovery.maxDiscoveryRetryInterval";
    private static final String SLEEP_BETWEEN_DISC = "com.ibm.servicestation.Discovery.sleepBetweenDiscoveries";
    private static final String IS_LEVEL1_ENABLED = "com.ibm.servicestation.discovery.level1";
    private static final String IS_LEVEL3_ENABLED = "com.ibm.servicestation.discovery.level3";
    
    private static final int DEFAULT_MAX_DISC_RETRIES = 10;
    private static final int DEFAULT_MAX_DISC_RETRY_INTERVAL = 30;
    private static final int DEFAULT_SLEEP_BETWEEN_DISC = 30;
    private static final boolean DEFAULT_IS_LEVEL1_ENABLED = true; // defaults to true
    private static final boolean DEFAULT_IS_LEVEL3_ENABLED = true; // defaults to true

    public ScopeScheduler( IModelApi iModelApi ) {
    	modelApi_ = iModelApi;
	}

	/**
	 * Resets the cursor to -1 so the next batch starts at index 0. A failure to load properties is
	 * only logged, and init still completes.
	 */
	public void init( List<ScopeSet> scopes ) {
		lastUsedScopeSetIndex_ = -1;
		scopeSets_ = scopes;

		
		try
		{
			propHelper_ = new PropertiesDocumentHelper( ITextDocument.class.getName(), "content=collection" );
		} catch (Exception e)
		{
			logger.info("Error Initializing scope scheduler", e);
		}
	}
    
    /**
     * Loops over the scope sets list and builds a list of scope sets for discovery.
     * @return the next scope sets to discover, possibly empty
     */
    public List<ScopeSet> getScopeSetsForDiscovery() {
        List<ScopeSet> resultScopes = new ArrayList<>();
        
        long totalSE = 0;
        
        // Each call continues from the shared cursor. A batch closes once its server equivalents
        // total at least 1. So sets counting 0 are grouped with the next one: counts 0, 0, 3 give
        // one batch of three sets, while counts 2, 5 give two batches of one set each.
        while(true) {
            lastUsedScopeSetIndex_++;            
            if (lastUsedScopeSetIndex_ >= scopeSets_.size()) {
                // that's all the scope sets in the list.
                break;
            }

            ScopeSet scopeSet = scopeSets_.get(lastUsedScopeSetIndex_);

            long noOfServerEquivalents = ScopeHelper.getNumberOfServerEquivalents(modelApi_, scopeSet);
            // If number of server equivalents is less than zero we are not able to get the server equivalents for this scope
            // Skip to next entry. 
            if ( noOfServerEquivalents < 0 )
                continue;
            
            resultScopes.add(scopeSet);
            totalSE += noOfServerEquivalents; 
            
            if (totalSE < 1) {
                // we haven't yet maxed out. add more scope sets.
                continue;
            } else {
                // we have maxed out.
                return resultScopes;
            }
        }
        
        // undo the increment
        lastUsedScopeSetIndex_--;
        // The cursor is left at the last index, so further calls return an empty list until init
        // is called again.
        return resultScopes;
    }
    
    /**
     * This is the index of the last scope set handed out, or -1 before the first batch. Together
     * with getTotalScopeSets it gives progress.
     */
    public int getLastUsedScopeSetIndex() {
        return lastUsedScopeSetIndex_;
    }
    
    public int getTotalScopeSets() {
        if(scopeSets_ == null) {
            return 0;
        }
        
        return scopeSets_.size();
    }

	/**
	 * Only "true" or "false" are recognised, in any case. Anything else, including an empty value,
	 * falls back to the default of true.
	 */
	public boolean isLevel1DiscEnabled()
	{

		String value = getValue( IS_LEVEL1_ENABLED );
		if ( !StringHelper.isEmpty( value ) )
		{
			if ( value.equalsIgnoreCase( "true" ) )
			{
				return true;
			}
			else if ( value.equalsIgnoreCase( "false" ) )
			{
				return false;
			}
		}
		return DEFAULT_IS_LEVEL1_ENABLED;
	}

	public boolean isLevel3DiscEnabled()
	{
		String value = getValue( IS_LEVEL3_ENABLED );
		if ( !StringHelper.isEmpty( value ) )
		{
			if ( value.equalsIgnoreCase( "true" ) )
			{
				return true;
			}
			else if ( value.equalsIgnoreCase( "false" ) )
			{
				return false;
			}
		}
		return DEFAULT_IS_LEVEL3_ENABLED;
	}
	
	/**
	 * The property's value, or null when init could not load the properties.
	 */
	private String getValue( String key )
	{
		return propHelper_ == null ? null : propHelper_.getValue( key );
	}

	/**
	 * Releases what init opened.
	 */
	public void close()
	{
		if ( propHelper_ != null )
			propHelper_.close();
	}

	/**
	 * A non-numeric value throws NumberFormatException from parseInt. There is no range check, so
	 * 0 or negative values are returned as given. The two methods below behave the same way.
	 */
	public int getMaxDiscRetries()
	{
		String value = getValue( MAX_DISC_RETRIES );
		if ( value != null && !value.isEmpty() )
		{
			return Integer.parseInt( value ); 
		}
		return DEFAULT_MAX_DISC_RETRIES;
	}
	
	public int getRetryInterval()
	{
		String value = getValue( MAX_DISC_RETRY_INTERVAL );
		if ( value != null && !value.isEmpty() )
		{
			return Integer.parseInt( value ); 
		}
		return DEFAULT_MAX_DISC_RETRY_INTERVAL;
	}
	
	public int getSleepTimeBetweenDisc()
	{
		String value = getValue( SLEEP_BETWEEN_DISC );
		if ( value != null && !value.isEmpty() )
		{
			return Integer.parseInt( value ); 
		}
		return DEFAULT_SLEEP_BETWEEN_DISC;
	}
	
}
