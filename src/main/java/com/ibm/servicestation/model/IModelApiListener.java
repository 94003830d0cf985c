package com.ibm.servicestation.model;

/**
 * Model API listener interface. Listeners are notified about model changes.
 * 
 */
public interface IModelApiListener {

	
    /**
     * The only callback is updated. What an event holds is defined by ModelApiEvent.
     */
    static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

	/**
	 * Called when the model has been updated.
	 * 
	 * @param event the event
	 */
	void updated(ModelApiEvent event);
}
