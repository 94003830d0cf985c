package com.ibm.servicestation.model;

/**
 * Administrative model API.
 * 
 * @see IModelApi
 */
public interface IModelApiAdmin {

    
    /**
     * Linked and unlinked provider PIDs are set through separate calls. Passing null to either
     * clears that state. Each setter returns the previous value so a caller can restore it.
     */
    public static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

    /**
     * Returns the linked provider PID that is managing the inventory.
     * 
     * @return the linked provider PID
     * @see IModelApiConstants#SOURCE_LINKED_MODE
     */
    String getLinkedProviderPID();

    /**
     * Sets the linked provider PID of the managing provider.
     * 
     * @param pid the provider PID, or null to clear the linked state
     * @return the previous linked provider PID or null if none
     * @see IModelApiConstants#SOURCE_LINKED_MODE
     */
    String setLinkedProviderPID(String pid);

    /**
     * Sets the unlinked provider PID of the unmanaging provider.
     * 
     * @param pid the provider PID, or null to clear the unlinked state
     * @return the previous unlinked provider PID or null if none
     * @see IModelApiConstants#SOURCE_LINKED_MODE
     */
    String setUnlinkedProviderPID(String pid);
}
