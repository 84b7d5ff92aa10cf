/*
 * Verifier variant that checks signatures without any revocation lookups and tolerates old
 * gateways. For a gateway older than SignatureVerifier.VERIFICATION_ADDED, checkVersions yields
 * OLD_GATEWAY, which verify returns as is without opening the jar. Its empty revocation options
 * keep revocation off.
 */
package com.garvozo.ignition.launcher.common.signverify;

import com.garvozo.ignition.launcher.common.model.Version;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.PKIXRevocationChecker;
import java.util.Optional;
import java.util.Set;

/**
 * Signature verification without any revocation checks, so it completes even if it cannot reach a responder or get
 * CRL information
 */
class LooseSignatureVerifier extends AbstractSignatureVerifier {

    LooseSignatureVerifier(KeyStore keyStore) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            KeyStoreException, IOException {
        super(keyStore);
    }

    LooseSignatureVerifier(KeyStore keyStore, Version launcherVersion)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        super(keyStore, launcherVersion);
    }

    @Override
    protected Optional<Warning> checkVersions(Version launcherVersion, Version gatewayVersion) {
        if (gatewayVersion.isOlderThan(SignatureVerifier.VERIFICATION_ADDED)) {
            LOGGER.warnf("Target gateway is too old for launchclient.jar signature verification.");
            return Optional.of(Warning.OLD_GATEWAY);
        } else {
            return Optional.empty();
        }
    }

    @Override
    protected Optional<Set<PKIXRevocationChecker.Option>> getRevocationOptions() {
        // The revocation behaviour matches the air-gapped verifier; the two differ only in how old
        // gateways are handled.
        return Optional.empty();
    }
}
