package com.ibm.servicestation.internal.ssl;

import com.ibm.servicestation.ssl.CertificateType;
import com.ibm.servicestation.ssl.ICertificateInfo;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificate information of the first certificate of a keystore entry.
 */
public class X509CertificateInfo implements ICertificateInfo {
	static final String COPYRIGHT
			= "Vendor Confidential" + "\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0" + "\n"
			+ "(C) Copyright Vendor Corp. 2011, 2022";

	/** Alias of the key that SslServerCertificate generates for its self-signed certificate. */
	private static final String SELF_SIGNED_ALIAS = "tsakey";

	/** Alias of the key in the default keystore the web server creates for itself. */
	private static final String DEFAULT_ALIAS = "default";

	/**
	 * Distinguished name of a self-signed certificate for a host.
	 * @param host The host name.
	 * @return The DN, e.g. "CN=host.example.com".
	 */
	public static String createDN(String host) {
		return "CN=" + host;
	}

	/** The keystore alias of the certificate. */
	private String alias;

	/** The certificate. */
	private X509Certificate cert;

	/**
	 * Constructor.
	 * @param alias The keystore alias of the certificate.
	 * @param cert The certificate.
	 */
	public X509CertificateInfo(String alias, X509Certificate cert) {
		this.alias = alias;
		this.cert = cert;
	}

	@Override
	public String getIssuerDN() {
		return cert.getIssuerX500Principal().getName();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	/**
	 * @return The serial number in hexadecimal.
	 */
	@Override
	public String getSerialNumber() {
		return cert.getSerialNumber().toString(16);
	}

	@Override
	public String getSignatureAlgorithmName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSubjectDN() {
		return cert.getSubjectX500Principal().getName();
	}

	/**
	 * The type follows from the alias: the generated self-signed key, the web server's default
	 * key, or else a keystore the customer supplied.
	 */
	@Override
	public CertificateType getType() {
		if (SELF_SIGNED_ALIAS.equals(alias)) {
			return CertificateType.SELF_SIGNED;
		}
		if (DEFAULT_ALIAS.equals(alias)) {
			return CertificateType.DEFAULT;
		}
		return CertificateType.CUSTOMER_SUPPLIED;
	}
}
