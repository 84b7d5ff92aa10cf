/*
 * Holds the single process-wide trust store chosen by name. init looks up the lower-cased name in
 * a table of suppliers: "system" and "user" choose by OS, while "jvm" or an empty name use the JVM
 * store. get returns the shared context, throwing until init has succeeded. Keystore and
 * runtime-argument calls are forwarded to the chosen store. Certificate add and remove are
 * forwarded only when that store supports management, otherwise a warning is logged.
 */
package com.garvozo.ignition.launcher.common.model.truststores;

import com.garvozo.ignition.launcher.common.utils.FragileSupplierEx;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.OS;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustStoreContext implements TrustStore, CertificateManager {

	/**
	 * Names returned by options(); the map below also accepts platform-specific names that are not
	 * listed here.
	 */
	private static final List<String> SIMPLE_OPTIONS = List.of("system", "jvm", "user");
	/**
	 * Keys are lower case because lookup lower-cases with Locale.ROOT, so "Windows-ROOT" matches
	 * "windows-root"; suppliers run only when chosen, so only the selected store is built.
	 */
	private static final Map<String, FragileSupplierEx<TrustStore, TrustStoreException>> TRUST_STORE_TYPE_MAP = Map.of(
		"system", TrustStoreContext::getSystem,
		"user", TrustStoreContext::getUser,
		"jvm", JvmTrustStore::new,
		"", JvmTrustStore::new,
		"ca-certificates", CACertificatesTrustStore::new,
		"windows-my", WindowsMyTrustStore::new,
		"windows-root", WindowsRootTrustStore::new,
		"keychain", KeychainTrustStore::new);

	final static LaunchLogger LOGGER = LaunchLogger.newBuilder().build("TrustStore");

	/**
	 * Set only by a successful init; if construction throws it stays null and init can be called
	 * again.
	 */
	private static TrustStoreContext context;
	/**
	 * Filled lazily by getJvmKeystore and independent of the chosen context.
	 */
	private static KeyStore jvmKeystore;


	private final TrustStore proxy;
	private final String namedType;

	public static void init(String namedType) throws TrustStoreException {
		if (context != null) {
			throw new TrustStoreException("TrustStore already exists!");
		}
		context = new TrustStoreContext(namedType);
	}

	public static TrustStoreContext get() throws TrustStoreTypeException {
		if (context == null || context.proxy == null) {
			throw new TrustStoreTypeException("TrustStore could not be retrieved. It may not have been setup or " +
				"was setup improperly. SSL connections will likely fail until the context is properly setup");
		}
		return context;
	}

	/**
	 * Returns the TrustManager array built from the set TrustStore Context
	 *
	 * @return the trust managers for the given TrustStoreContext.
	 */
	public static TrustManager[] getTrustManagers()
		throws NoSuchAlgorithmException, KeyStoreException, TrustStoreTypeException, CertificateException, IOException {
		var keyStore = TrustStoreContext.get().getKeyStore();
		// Each call builds fresh trust managers from the chosen keystore using the platform
		// default algorithm.
		var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		return trustManagerFactory.getTrustManagers();
	}

	public static List<String> options() {
		return SIMPLE_OPTIONS;
	}

	public static boolean allowCertificateManagement() {
		try {
			// Before init, context is null and the resulting exception is caught here, so the
			// answer is false.
			return context.proxy instanceof CertificateManager;
		} catch (Throwable t) {
			LOGGER.warnf("Cert management functionality unknown. defaulting to false");
			return false;
		}
	}

	private static TrustStore getSystem() throws TrustStoreException {
		// Windows uses the root store and macOS the keychain; any other OS falls to
		// ca-certificates, whose constructor rejects non-Linux systems.
		if (OS.isWindows()) {
			return new WindowsRootTrustStore();
		} else if (OS.isMacOS()) {
			return new KeychainTrustStore();
		}
		return new CACertificatesTrustStore();
	}

	private static TrustStore getUser() throws TrustStoreException {
		// Differs from getSystem only on Windows, where the personal MY store is used instead of
		// ROOT.
		if (OS.isWindows()) {
			return new WindowsMyTrustStore();
		} else if (OS.isMacOS()) {
			return new KeychainTrustStore();
		}
		return new CACertificatesTrustStore();
	}

	public TrustStoreContext(String namedType) throws TrustStoreException {
		if (namedType == null) {
			throw new TrustStoreTypeException("Trust Store type cannot be null!");
		}
		this.namedType = namedType;

		LOGGER.debugf("Attempting to initialized with named type: %s", namedType);

		// The original spelling is kept in namedType for getName and log messages; only the lookup
		// is lower-cased.
		var supplier = TRUST_STORE_TYPE_MAP.get(namedType.toLowerCase(Locale.ROOT));
		if (supplier == null) {
			throw new TrustStoreTypeException("Unknown TrustStoreType encountered: " + namedType);
		}

		// Errors from building the concrete store, such as a platform mismatch, propagate out of
		// this constructor.
		proxy = supplier.get();

		LOGGER.debugf("Trust Store '%s' initialized.", namedType);
	}

	@Override
	public List<String> getRuntimeArguments() {
		return proxy.getRuntimeArguments();
	}

	@Override
	public KeyStore getKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
		return proxy.getKeyStore();
	}

	/**
	 * Returns the keystore of the current java VM
	 *
	 * @return The parsed keystore for the current java VM
	 * @throws TrustStoreException if the jvm trust store could not be initialized
	 * @throws KeyStoreException   if the keystore could not be found
	 */
	public static KeyStore getJvmKeystore() throws TrustStoreException, KeyStoreException {
		// Built on first use and reused; if the JVM store file is missing, getKeyStore throws,
		// nothing is cached, and the next call tries again.
		if (jvmKeystore == null) {
			jvmKeystore = new JvmTrustStore().getKeyStore();
		}
		return jvmKeystore;
	}

	public String getName() {
		return namedType;
	}

	@Override
	public void addTrustedCertificate(X509Certificate certificate) throws KeyStoreException {
		// Of the stores in the type map, only the JVM store implements CertificateManager, so
		// every other type just logs a warning.
		if (proxy instanceof CertificateManager) {
			((CertificateManager) proxy).addTrustedCertificate(certificate);
		} else {
			LOGGER.warnf("Certificate management not supported by %s", namedType);
		}
	}

	@Override
	public void removeCertificate(String fileName, X509Certificate certificate) throws KeyStoreException {
		if (proxy instanceof CertificateManager) {
			((CertificateManager) proxy).removeCertificate(fileName, certificate);
		} else {
			LOGGER.warnf("Certificate management not supported by %s", namedType);
		}
	}
}
