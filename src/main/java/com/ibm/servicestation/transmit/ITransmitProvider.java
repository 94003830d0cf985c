package com.ibm.servicestation.transmit;

/**
 * A true return from transmit tells the calling agent to send deferred call home data immediately.
 */
public interface ITransmitProvider {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   /**
    * Transmits heartbeat call home data.
    * 
    * @return <code>true</code> if and only if the calling Agent should immediately
    *   proceed with transmission of any call home data that has
    *   been set aside for later transmission.
    */
   public boolean transmit();
}
