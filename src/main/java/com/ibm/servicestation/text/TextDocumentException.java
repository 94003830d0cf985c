package com.ibm.servicestation.text;

/**
 * A checked exception, so callers of getText and setText must handle or declare it. The
 * two-argument constructor keeps the underlying cause.
 */
public class TextDocumentException extends Exception {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   private static final long serialVersionUID = 1L;

   /**
    * @param message The detail message.
    */
   public TextDocumentException(final String message) {

      super(message);
   }

   /**
    * @param message The detail message.
    * @param cause The cause.
    */
   public TextDocumentException(final String message, final Throwable cause) {

      super(message, cause);
   }
}
