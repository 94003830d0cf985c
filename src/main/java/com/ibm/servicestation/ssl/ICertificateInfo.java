package com.ibm.servicestation.ssl;

import java.util.Date;

/**
 * Basic information from the local HTTPS SSL Server Certificate.
 */
public interface ICertificateInfo {
   /**
    * Implementations describe the HTTPS server certificate. getType reports which CertificateType
    * applies, such as self-signed or customer-supplied. The validity dates are mutable
    * java.util.Date objects.
    */
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   /**
    * @return Certificate issuer DN (Distinguished Name).
    */
   public String getIssuerDN();

   /**
    * @return Certificate validity end date.
    */
   public Date getNotAfter();

   /**
    * @return Certificate validity start date.
    */
   public Date getNotBefore();

   /**
    * @return Certificate serial number.
    */
   public String getSerialNumber();

   /**
    * @return Certificate signature algorithm name; e.g. "SHA256withRSA".
    */
   public String getSignatureAlgorithmName();

   /**
    * @return Certificate subject DN (Distinguished Name).
    */
   public String getSubjectDN();

   /**
    * @return Certificate type (e.g. self-signed).
    */
   public CertificateType getType();
}
