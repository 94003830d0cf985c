package com.ibm.servicestation.ssl;

public enum CertificateType
{

   /**
    * Default certificate.
    */
   DEFAULT,

   /**
    * Self-signed certificate.
    */
   SELF_SIGNED,

   /**
    * Certificate supplied by the customer.
    */
   CUSTOMER_SUPPLIED,

   /**
    * LWI certificate.
    */
   LWI,
   /**
    * This semicolon ends the constant list; it is required because a field follows.
    */
   ;

   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

}
