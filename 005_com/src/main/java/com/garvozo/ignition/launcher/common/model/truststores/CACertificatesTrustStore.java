/*
 * Builds an in-memory trust keystore on Linux from CA certificates. The constructor picks exactly
 * one source: a user directory or PEM bundle named by system properties, or else the first distro
 * bundle or directory path that exists. It adds each certificate from that source to an empty
 * keystore of the JVM default type. Later calls only read back that keystore and the user-defined
 * path that was chosen, which getRuntimeArguments re-emits as -D options.
 */
package com.garvozo.ignition.launcher.common.model.truststores;

import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;
import com.garvozo.ignition.launcher.common.utils.OS;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

class CACertificatesTrustStore implements TrustStore {
	/**
	 * Starts empty, is filled once by the constructor and is never reassigned.
	 */
	private final KeyStore keyStore;
	/**
	 * Forced to null whenever the directory property is used, so at most one of the two user
	 * fields is non-null.
	 */
	private final File userDefinedPemBundle;
	private final File userDefinedCertDir;

	CACertificatesTrustStore() throws TrustStoreException {

		// Thrown before the try block, so it reaches the caller unwrapped.
		if (!OS.isLinux()) {
			throw new TrustStoreTypeException("ca-certificates trust store is only available on linux operating systems");
		}

		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password gives an empty store ready for entries
			// instead of reading a file.
			keyStore.load(null, null);

			// determine where to load system ca certs from in following precedence:
			// 1. If certDir defined as property on boot, use that
			// 2. If pemBundle defined as property on boot, use that
			// 3. If both (Not Preferred) use cert dir and log a WARN
			// 4. Debian/Ubuntu specific bundle - "/etc/ssl/certs/ca-certificates.crt"
			// 5. RHEL/Fedora specific bundle - "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem"
			// 6. SUSE specific Directory - "/var/lib/ca-certificates/openssl"
			// 7. else fail

			userDefinedCertDir = fromSysPropOrNull("ignition.net.ssl.certDir");
			// if both are defined, and certDir is not null use certDir a log WARN
			if (userDefinedCertDir != null && hasSysProp("ignition.net.ssl.pemBundle"))  {
				// Only the presence of the pemBundle property is checked on this path, so its path
				// is not validated and a bad bundle path does not fail construction.
				TrustStoreContext.LOGGER.warnf("Both PEM bundle and certificate directory were supplied. Certificate Directory will be used.");
				userDefinedPemBundle = null;
			} else {
				// Throws if the property names a path that does not exist.
				userDefinedPemBundle = fromSysPropOrNull("ignition.net.ssl.pemBundle");
			}

			var debPemBundle = new File("/etc/ssl/certs/ca-certificates.crt");
			var rpmPemBundle = new File("/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem");
			var suseCaDir = new File("/var/lib/ca-certificates/openssl");

			// The first matching branch wins and only one source is loaded; e.g. a host with both
			// the Debian and RHEL bundles reads only the Debian file.
			if (userDefinedCertDir != null) {
				loadCertificatesFromDir(keyStore, userDefinedCertDir);
			} else if (userDefinedPemBundle != null) {
				loadCertificatesFromPem(keyStore, userDefinedPemBundle);
			} else if (debPemBundle.exists()) {
				loadCertificatesFromPem(keyStore, debPemBundle);
			} else if (rpmPemBundle.exists()) {
				loadCertificatesFromPem(keyStore, rpmPemBundle);
			} else if (suseCaDir.exists()) {
				loadCertificatesFromDir(keyStore, suseCaDir);
			} else {
				throw new TrustStoreException("Unable to determine ca certificate source for keystore");
			}

			// An empty store is only warned about, not rejected; a bundle whose certificates all
			// fail to add still yields a keystore with no entries.
			if (!keyStore.aliases().hasMoreElements()) {
				TrustStoreContext.LOGGER.warnf("ca-certificates Keystore contains no certificates!");
			}
		} catch (TrustStoreException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TrustStoreException("Exception getting ca-certificates keystore", ex);
		}
	}

	@Override
	public List<String> getRuntimeArguments() {
		// Same order as the constructor, directory before bundle; when a distro default path was
		// used, only the type is passed and no path.
		if (userDefinedCertDir != null) {
			return List.of("-Dignition.net.ssl.trustStoreType=ca-certificates",
				"-Dignition.net.ssl.certDir=" + userDefinedCertDir);
		} else if (userDefinedPemBundle != null) {
			return List.of("-Dignition.net.ssl.trustStoreType=ca-certificates",
				"-Dignition.net.ssl.pemBundle=" + userDefinedPemBundle);
		} else {

			return List.of("-Dignition.net.ssl.trustStoreType=ca-certificates");
		}
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * A certificate that fails to add is logged by subject and skipped, so one bad entry does not
	 * stop the rest of the bundle.
	 */
	private void loadCertificatesFromPem(KeyStore keyStore, File pemBundle) {
		TrustStoreContext.LOGGER.debugf("loading ca-certificates pem bundle from file '%s'", pemBundle.getAbsolutePath());
		for (X509Certificate certificate : CertificateUtilities.readPemBundleCertificates(pemBundle)) {
			try {
				CertificateUtilities.addTrustedCertificate(keyStore, certificate);
			} catch (Exception e) {
				TrustStoreContext.LOGGER.warnf("Unable to add certificate %s to keystore", certificate.getSubjectDN());
			}
		}
	}

	/**
	 * Unlike the bundle loader, only KeyStoreException from an add is caught per certificate;
	 * other exceptions reach the constructor, which wraps them.
	 */
	private void loadCertificatesFromDir(KeyStore keyStore, File certificateDirectory) throws TrustStoreException {
		if (!certificateDirectory.exists()) {
			throw new TrustStoreException(String.format("Unable to use certificate directory '%s' for keystore as it does not exist", certificateDirectory));
		} else if (!certificateDirectory.isDirectory()) {
			throw new TrustStoreException(String.format("Unable to use certificate directory '%s' for keystore as it is not a directory", certificateDirectory));
		}

		CertificateUtilities.parseX509Certificates(certificateDirectory).forEach((name, cert) -> {
			try {
				CertificateUtilities.addTrustedCertificate(keyStore, cert);
			} catch (KeyStoreException e) {
				TrustStoreContext.LOGGER.warnf("Unable to add certificate %s to keystore", cert.getSubjectDN());
			}
		});
	}

	/**
	 * Returns null when the property is unset, the File when the path exists, and throws
	 * otherwise; e.g. a certDir property naming a missing path fails the whole constructor.
	 */
	private File fromSysPropOrNull(String prop) throws TrustStoreException {
		String value = System.getProperty(prop);
		if (value != null) {
			TrustStoreContext.LOGGER.debugf("found '%s' -> '%s'", prop, value);
			var file = new File(value);
			if (file.exists()) {
				return file;
			} else {
				throw new TrustStoreException(String.format("provided property '%s' has an invalid file path", prop));
			}
		}
		return null;
	}

	private boolean hasSysProp(String property) {
		return System.getProperty(property) != null;
	}
}
