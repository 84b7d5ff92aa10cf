/*
 * Loads the running JVM's trust store file, taken from javax.net.ssl.trustStore or
 * java.home/lib/security/cacerts, using the password property or a built-in default. It then adds
 * every certificate parsed from the launcher's certificates directory on top. As both TrustStore
 * and CertificateManager, its add and remove act on that in-memory keystore. When the file is
 * missing the keystore stays null, so getKeyStore and the management methods throw
 * KeyStoreException.
 */
package com.garvozo.ignition.launcher.common.model.truststores;

import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class JvmTrustStore implements CertificateManager, TrustStore {

	/**
	 * Null when no trust store file exists; every accessor checks for this.
	 */
	private KeyStore keyStore;
	/**
	 * Built once from the current system properties when the object is created, so later property
	 * changes are not reflected.
	 */
	private final List<String> arguments = buildArguments();

	protected JvmTrustStore() throws TrustStoreException {

		// get the trust store path from
		// 1. the system property trustStore
		// 2. If not set, then use the JVM's lib/security/cacerts
		var javaHome = System.getProperty("java.home");
		var cacerts = getDefaultTrustStore(javaHome);

		// A missing file is only warned about, leaving the object constructed but without a
		// keystore.
		if (cacerts.exists()) {
			// load the keystore
			var password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");

			try {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			} catch (KeyStoreException e) {
				TrustStoreContext.LOGGER.errorf("Unable to load keystore", e);
				throw new TrustStoreException("Unable to initialize jvm trust store", e);
			}

			// The stream is closed by try-with-resources; a wrong password or unreadable file
			// fails the whole constructor.
			try (FileInputStream inputStream = new FileInputStream(cacerts)) {
				keyStore.load(inputStream, password.toCharArray());
			} catch (Exception e) {
				TrustStoreContext.LOGGER.errorf("Error loading default trust store.", e);
				throw new TrustStoreException("Unable to initialize jvm trust store", e);
			}

			// now add Cert
			Map<String, X509Certificate> certificates = CertificateUtilities.parseX509Certificates(CertificateUtilities.getCertificatesDirectory());
			// Goes through addTrustedCertificate so each add gets the null check; a failure is
			// logged by file name and that certificate is skipped.
			certificates.forEach((fileName, certificate) -> {
				try {
					addTrustedCertificate(certificate);
				} catch (KeyStoreException e) {
					TrustStoreContext.LOGGER.warnf("Unable to add certificate %s to trust store", fileName);
				}
			});
		} else {
			TrustStoreContext.LOGGER.warnf("Unable to determine default trust store. trusted cert will not be added");
		}
	}

	@Override
	public List<String> getRuntimeArguments() {
		return arguments;
	}

	@Override
	public KeyStore getKeyStore() throws KeyStoreException {
		if (keyStore == null) {
			throw new KeyStoreException("Keystore was not found");
		}
		return keyStore;
	}

	private List<String> buildArguments() {
		var args = new ArrayList<String>(0);
		maybeAddSystemProp(args, "javax.net.ssl.trustStoreType");
		maybeAddSystemProp(args, "javax.net.ssl.trustStore");
		maybeAddSystemProp(args, "javax.net.ssl.trustStorePassword");
		return Collections.unmodifiableList(args);
	}

	/**
	 * The system property takes precedence; e.g. with java.home=/opt/jdk and no property, this
	 * gives /opt/jdk/lib/security/cacerts.
	 */
	private static File getDefaultTrustStore(String javaHome) {
		return new File(System.getProperty("javax.net.ssl.trustStore", javaHome + File.separator + "lib" +
			File.separator + "security" + File.separator + "cacerts"));
	}

	@Override
	public void addTrustedCertificate(X509Certificate certificate) throws KeyStoreException {
		if (keyStore == null) {
			throw new KeyStoreException("Unable to retrieve keystore");
		}
		CertificateUtilities.addTrustedCertificate(keyStore, certificate);
	}

	@Override
	public void removeCertificate(String fileName, X509Certificate certificate) throws KeyStoreException {
		if (keyStore == null) {
			throw new KeyStoreException("Unable to retrieve keystore");
		}

		// The alias is found by matching the certificate itself, so fileName plays no part in
		// which entry is deleted.
		String alias = keyStore.getCertificateAlias(certificate);
		if (alias != null && !alias.isBlank()) {
			keyStore.deleteEntry(alias);
			TrustStoreContext.LOGGER.debugf("Certificate Removed: %s", certificate.getSubjectDN().getName());
		} else {
			TrustStoreContext.LOGGER.errorf("Keystore does not contain alias %s", alias);
		}
	}

	private void maybeAddSystemProp(List<String> arguments, String propertyName) {
		String value = System.getProperty(propertyName);
		if (value != null) {
			// An empty value is forwarded as a bare -Dname, any other as -Dname=value, e.g.
			// -Djavax.net.ssl.trustStoreType=PKCS12; an unset property adds nothing.
			if ("".equals(value)) {
				arguments.add(String.format("-D%s", propertyName));
			} else {
				arguments.add(String.format("-D%s=%s", propertyName, value));
			}
		}
	}
}
