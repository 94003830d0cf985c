package com.ibm.servicestation.model;

import java.util.List;

/**
 * Each UserThread method takes the same arguments as a provider method of similar name, with these
 * differences. toggleScopeSetStatusUserThread takes no name. getScopeSetsUserThread and
 * getProfilesUserThread take an enabledOnly flag where the provider takes sorted.
 * updateAccessEntryUserThread throws plain Exception rather than ModelApiException, so callers
 * must catch the wider type.
 */
public interface IModelApi extends IModelApiProvider {

    
    public static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

    /**
     * @param entry
     * @throws ModelApiException
     */
    void addAccessEntryUserThread(AccessEntry entry) throws ModelApiException;

    
    /**
     * @param pid the pid
     * @param element the element
     * @param siblingElements the sibling elements
     * @throws ModelApiException the model api exception
     */
    void addScopeElementUserThread(String pid, ScopeElement element, List<ScopeElement> siblingElements) throws ModelApiException;
    
    
    /**
     * @param entry the entry
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
    boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException; 

    /**
     * @return the access entries
     * @throws ModelApiException
     */
    List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException;
    
	/**
	 * @param pid
	 * @return the scope set
	 * @throws ModelApiException
	 */
	public ScopeSet getScopeSetUserThread(String pid) throws ModelApiException;
	
	
	/**
     * @param enabledOnly
     * @return the scope sets
     * @throws ModelApiException
     */
    List<ScopeSet> getScopeSetsUserThread(boolean enabledOnly) throws ModelApiException;


	/**
	 * @param pid
	 * @return the scope element
	 * @throws ModelApiException
	 */
	public ScopeElement getScopeElementUserThread(String pid) throws ModelApiException;
	
	
	/**
     * @param enabledOnly
     * @return the discovery profiles
     * @throws ModelApiException
     */
    List<DiscoveryProfile> getProfilesUserThread(boolean enabledOnly) throws ModelApiException;


    
    /**
     * @param pid the pid
     * @param elements the elements
     * @throws ModelApiException the model api exception
     */
    void importScopeElementsAppendUserThread(String pid, List<ScopeElement> elements) throws ModelApiException;


	/**
	 * @param pid
	 * @throws ModelApiException
	 */
	public void pruneScopeElementsUserThread(String pid) throws ModelApiException;
	
	

	/**
     * Update access entry.
     * 
     * @param entry the entry
     * @return true, if successful
     * @throws Exception the exception
     */
	public boolean updateAccessEntryUserThread(AccessEntry entry) throws Exception;
	
	
	/**
     * Toggle scope set status.
     * 
     * @param pid the pid
     * @param enabled the enabled
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
	public boolean toggleScopeSetStatusUserThread(String pid, boolean enabled) throws ModelApiException;

	
    
}
