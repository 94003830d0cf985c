package com.ibm.servicestation.ssh;

import java.io.IOException;

/**
 * Administrative interface for the generation and retrieval of the 
 * local SSH Server Key Pair.
 */
public interface ISshServerKey {
   /**
    * Interface fields are implicitly public, static and final, so the thread-local below is one
    * shared instance. Each thread sees only the value it set itself, and that value stays on the
    * thread until removed.
    */
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   /**
    * Holds the name of the current user for the thread.
    */
   final static ThreadLocal<String> USER_THREAD_LOCAL = new ThreadLocal<String>();

   /**
    * @return <code>true</code> if and only if an SSH Server Key Pair has already been
    * stored locally.
    */
   public boolean isStored();

   /**
    * @return The existing SSH Server Key Pair's Public Key portion.
    * @throws IOException I/O exception
    */
   public byte[] getPublicKey() throws IOException;

   /**
    * Generates a new SSH Server Key Pair for the local system.
    * 
    * @param authenticatedUserName Name of authenticated user to request this
    *                              operation.
    * @throws IOException I/O exception.
    */
   public void generate(String authenticatedUserName) throws IOException;
}
