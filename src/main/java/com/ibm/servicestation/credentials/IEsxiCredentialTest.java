/*
 * Declares a single boolean check of ESXi credentials against a host, with the SSH port passed as
 * a String.
 */
package com.ibm.servicestation.credentials;

public interface IEsxiCredentialTest {
    static final String COPYRIGHT =
		    "Acme Confidential\n"+ //$NON-NLS-1$
		    "Technical Support Appliance " + //$NON-NLS-1$
		    "Version 2 Release 11 Modification 0\n"+ //$NON-NLS-1$
		    "(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	public boolean verifyEsxiCredentials(String host, String username,   
			String password, String sshPort);
}
