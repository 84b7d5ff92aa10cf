package com.garvozo.ignition.launcher.common.model.truststores;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 * Optional capability of a trust store: trust stores that implement it let callers add or remove
 * certificates at runtime.
 */
public interface CertificateManager {

	/**
	 * Adds a trusted certificate to the {@link java.security.KeyStore}
	 * @throws KeyStoreException if there is an error retrieving the key store
	 */
	void addTrustedCertificate(X509Certificate certificate) throws KeyStoreException;

	/**
	 * Removes a certificate from the {@link java.security.KeyStore}
	 * @param fileName if applicable the filename to remove. Otherwise pass in an empty string
	 * @param certificate the certificate to remove
	 * @throws KeyStoreException if there is an error retrieving the key store
	 */
	void removeCertificate(String fileName, X509Certificate certificate) throws KeyStoreException;
}
