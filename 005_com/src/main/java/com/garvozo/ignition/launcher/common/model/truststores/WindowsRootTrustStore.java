/*
 * Exposes the Windows-ROOT certificate store as a trust keystore, refusing to construct on
 * non-Windows systems and warning when it is empty. Its only runtime argument names the
 * Windows-ROOT type, which the "system" option selects on Windows.
 */
package com.garvozo.ignition.launcher.common.model.truststores;

import com.garvozo.ignition.launcher.common.utils.OS;

import java.security.KeyStore;
import java.util.List;

class WindowsRootTrustStore implements TrustStore {

	private final KeyStore keyStore;

	WindowsRootTrustStore() throws TrustStoreException {
		if (!OS.isWindows()) {
			throw new TrustStoreTypeException("Windows-ROOT trust store is only available on windows operating systems");
		}

		try {
			keyStore = KeyStore.getInstance("Windows-ROOT");
			// Loaded without a stream or password since this store type is not backed by a file.
			keyStore.load(null, null);

			if (!keyStore.aliases().hasMoreElements()) {
				TrustStoreContext.LOGGER.warnf("Windows-ROOT Keystore contains no certificates!");
			}
		} catch (Exception ex) {
			throw new TrustStoreException("Exception getting Windows-ROOT keystore", ex);
		}
	}

	@Override
	public List<String> getRuntimeArguments() {
		return List.of("-Dignition.net.ssl.trustStoreType=Windows-ROOT");
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}
}
