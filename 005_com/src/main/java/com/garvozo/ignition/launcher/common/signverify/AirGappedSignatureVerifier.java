/*
 * Verifier variant that refuses gateways too old for signature verification and never checks
 * revocation. For a gateway older than SignatureVerifier.VERIFICATION_ADDED, checkVersions throws,
 * so verify ends with an error instead of returning a warning. Its empty revocation options leave
 * revocation disabled for every path validation.
 */
package com.garvozo.ignition.launcher.common.signverify;

import com.garvozo.ignition.launcher.common.model.Version;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXRevocationChecker;
import java.util.Optional;
import java.util.Set;

/**
 * Super simple verifier that assumes the target gateway can support jar signature verification without
 * revocation checks over the network.
 */
class AirGappedSignatureVerifier extends AbstractSignatureVerifier {

    AirGappedSignatureVerifier(KeyStore keyStore)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        super(keyStore);
    }

    AirGappedSignatureVerifier(KeyStore keyStore, Version launcherVersion)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        super(keyStore, launcherVersion);
    }

    @Override
    protected Optional<Warning> checkVersions(Version launcherVersion, Version gatewayVersion)
        throws CertPathValidatorException {
        // Throwing here rather than returning OLD_GATEWAY makes verify fail outright for old
        // gateways. The launcher version argument is not consulted.
        if (gatewayVersion.isOlderThan(SignatureVerifier.VERIFICATION_ADDED)) {
            throw new CertPathValidatorException("Air-Gapped verification enabled and gateway was blocked which does"
                + " not support Signature Verification");
        }
        return Optional.empty();
    }

    @Override
    protected Optional<Set<PKIXRevocationChecker.Option>> getRevocationOptions() {
        // An empty result keeps verify from adding the revocation checker, so certificate paths
        // are validated against the key store and signing timestamps only.
        return Optional.empty();
    }
}
