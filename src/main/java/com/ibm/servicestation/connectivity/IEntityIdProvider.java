package com.ibm.servicestation.connectivity;

/**
 * The entity id under which the vendor's support knows this appliance, and the machine it runs
 * on. Another bundle of the appliance provides it as a service.
 */
public interface IEntityIdProvider {

	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Creates the entity id when there is none yet.
	 *
	 * @param retry whether an earlier creation failed and this is another try
	 * @return the entity id, or <code>null</code> if it could not be created
	 */
	String createEntityId(boolean retry);

	/**
	 * @return the entity id, or <code>null</code> if none has been created
	 */
	String getEntityId();

	/**
	 * @return the serial number and the manufacturer of the machine, in that order
	 */
	String[] getMachineInfo();
}
