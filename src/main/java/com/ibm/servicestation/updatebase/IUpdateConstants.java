/*
 * Holds the product key string that identifies the service station product itself, for code that
 * selects updates by product key.
 */
package com.ibm.servicestation.updatebase;

public interface IUpdateConstants {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   static final String SERVICE_STATION_PRODUCT = "com.ibm.servicestation.update.servicestation"; //$NON-NLS-1$
}
