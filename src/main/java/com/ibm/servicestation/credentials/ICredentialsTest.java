/*
 * Declares boolean checks of credentials against a host: a check of pre-set credentials that names
 * an authentication protocol, SNMP v1 and v3 tests, and dynamic checks for SSH, Windows and VMware
 * hosts.
 */
package com.ibm.servicestation.credentials;

public interface ICredentialsTest {
	
	/**
	 * Interface fields are implicitly public static final.
	 */
	static final String COPYRIGHT =
		    "Acme Confidential\n"+ //$NON-NLS-1$
		    "Technical Support Appliance " + //$NON-NLS-1$
		    "Version 2 Release 11 Modification 0\n"+ //$NON-NLS-1$
		    "(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Verify pre-set credentials against the given host.
	 */
	public boolean verifyCredentials(String host, String username,
			String password, String keyFile, String passphrase, String authenticationProtocol);
	
	public boolean testSnmpV1Credentials(String host, String password);
	
	/**
	 * SNMP v3 takes a protocol and two passwords, while v1 takes only a single password string.
	 */
	public boolean testSnmpV3Credentials(String host, String username, String protocol, 
		    String password, String authenticationPassword);
	
	/**
	 * The SSH variant accepts a key file and passphrase alongside the password.
	 */
	public boolean verifyDynamicSshCredentials(String host, String username,
			String password, String keyFile, String passphrase);
	
	public boolean verifyDynamicWindowsCredentials(String host, String username,
			String password);
	
	public boolean verifyDynamicVmwareCredentials(String host, String username,
			String password);

}
