/*
 * Exposes the Windows-MY certificate store as a trust keystore, refusing to construct on
 * non-Windows systems and warning when it is empty. Its only runtime argument names the Windows-MY
 * type, which the "user" option selects on Windows.
 */
package com.garvozo.ignition.launcher.common.model.truststores;

import com.garvozo.ignition.launcher.common.utils.OS;

import java.security.KeyStore;
import java.util.List;

class WindowsMyTrustStore implements TrustStore {

	private final KeyStore keyStore;

	WindowsMyTrustStore() throws TrustStoreException {
		if (!OS.isWindows()) {
			throw new TrustStoreTypeException("Windows-MY trust store is only available on windows operating systems");
		}

		try {
			keyStore = KeyStore.getInstance("Windows-MY");
			// No stream or password is given because the entries come from the provider rather
			// than a file.
			keyStore.load(null, null);

			if (!keyStore.aliases().hasMoreElements()) {
				TrustStoreContext.LOGGER.warnf("Windows-MY Keystore contains no certificates!");
			}

		} catch (Exception ex) {
			throw new TrustStoreException("Exception getting Windows-MY keystore", ex);
		}
	}

	@Override
	public List<String> getRuntimeArguments() {
		return List.of("-Dignition.net.ssl.trustStoreType=Windows-MY");
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}
}
