/*
 * Verifier variant that tolerates old gateways and checks revocation leniently. For a gateway
 * older than SignatureVerifier.VERIFICATION_ADDED, checkVersions returns OLD_GATEWAY, which verify
 * hands back before opening the jar. Otherwise verify attaches the revocation checker with the
 * options below.
 */
package com.garvozo.ignition.launcher.common.signverify;

import com.garvozo.ignition.launcher.common.model.Version;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.PKIXRevocationChecker;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Signature verification will complete even if it cannot reach a responder or get CRL information.
 * Revocation is only checked for the end entity certificate.
 */
class LenientSignatureVerifier extends AbstractSignatureVerifier {
    /**
     * ONLY_END_ENTITY limits revocation lookups to the signing certificate. SOFT_FAIL lets
     * validation pass when revocation status cannot be obtained. The set is static and shared by
     * every instance.
     */
    private static final EnumSet<PKIXRevocationChecker.Option> OPTIONS = EnumSet.of(
            PKIXRevocationChecker.Option.ONLY_END_ENTITY, PKIXRevocationChecker.Option.SOFT_FAIL);

    LenientSignatureVerifier(KeyStore keyStore) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            KeyStoreException, IOException {
        super(keyStore);
    }

    LenientSignatureVerifier(KeyStore keyStore, Version launcherVersion)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        super(keyStore, launcherVersion);
    }

    @Override
    protected Optional<Warning> checkVersions(Version launcherVersion, Version gatewayVersion) {
        if (gatewayVersion.isOlderThan(SignatureVerifier.VERIFICATION_ADDED)) {
            LOGGER.warnf("Target gateway is too old for lenient launchclient.jar signature verification.");
            // A present warning makes verify return at once, so no jar entry is read or validated.
            return Optional.of(Warning.OLD_GATEWAY);
        } else {
            return Optional.empty();
        }
    }

    @Override
    protected Optional<Set<PKIXRevocationChecker.Option>> getRevocationOptions() {
        // A present set makes verify enable revocation for the first entry, the last entry and any
        // entry whose signer chain differs from the first one.
        return Optional.of(OPTIONS);
    }
}
