/*
 * Exposes the macOS KeychainStore as a trust keystore, refusing to construct on other platforms
 * and warning when it holds no entries. Its only runtime argument names the KeychainStore type.
 */
package com.garvozo.ignition.launcher.common.model.truststores;

import com.garvozo.ignition.launcher.common.utils.OS;

import java.security.KeyStore;
import java.util.List;

class KeychainTrustStore implements TrustStore {

	private final KeyStore keyStore;

	KeychainTrustStore() throws TrustStoreException {
		if (!OS.isMacOS()) {
			throw new TrustStoreTypeException("keychain trust store is only available on Mac OS operating systems");
		}

		try {
			keyStore = KeyStore.getInstance("KeychainStore");
			// A null stream is passed because this store type is not read from a file.
			keyStore.load(null, null);

			if (!keyStore.aliases().hasMoreElements()) {
				TrustStoreContext.LOGGER.warnf("KeychainStore Keystore contains no certificates!");
			}

		} catch (Exception ex) {
			throw new TrustStoreException("Exception getting KeychainStore keystore", ex);
		}
	}

	@Override
	public List<String> getRuntimeArguments() {
		return List.of("-Dignition.net.ssl.trustStoreType=KeychainStore");
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}
}
