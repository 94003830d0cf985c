package com.ibm.servicestation.ssl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides information about and access to the local HTTPS SSL Server
 * Certificate.
 */
public interface ISslServerCertificate {
	/**
	 * Every operation except importCACertificate reports failure as IOException.
	 * importCACertificate declares Exception, so callers must catch the broader type.
	 * isNewCertificatePending declares no checked exception. The password passed to
	 * importCertificate is used only when the imported content is a keystore.
	 */
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
			+ "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	/**
     * @return <code>true</code> if a new certificate is pending.
     */
    public boolean isNewCertificatePending();

	/**
	 * @return Basic certificate information.
	 * @throws IOException
	 */
	public ICertificateInfo getCertificateInfo() throws IOException;

	/**
	 * Regenerates the SSL Certificate.
	 *  
	 * @throws IOException If an error occurs accessing the server certificate files.
	 */
	public void generateCertificate() throws IOException;

	/**
	 * Generates a Certificate Signing Request (CSR).
	 * 
	 * @return CSR contents as an in-memory byte array.
	 * @throws IOException
	 */
	public byte[] generateCSR(final String alias, final String commonName, final String organization, final String orgUnit,
			final String city, final String state, final String countryCode) throws IOException;

	/**
	 * Imports the certificate or keystore.
	 * 
	 * @param source An {@code InputStream} with the contents to be imported.
	 * @param password Password to be used when importing a keystore.
	 * @throws IOException If the import could not be completed.
	 */
	public void importCertificate(final InputStream source, final String password) throws IOException;

	/**
	* Imports a CA certificate.
	*
	* @param  aliasName the alias name for the imported certificate 
	* @param  file certificate file to be imported
	* @throws Exception if the import fails
	*/
    public void importCACertificate(String aliasName, File file) throws Exception;
}
