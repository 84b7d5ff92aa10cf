/*
 * Sets the default verification mode's two rules. It refuses gateways older than the version that
 * added signing. It also asks for revocation checks on the end-entity certificate only, allowed to
 * soft-fail. Both constructors only forward the key store, and the optional launcher version, to
 * AbstractSignatureVerifier and pass its exceptions on.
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
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * The {@code ModerateSignatureVerifier} is the default {@link SignatureVerifiable} implementation if no flags are
 * passed
 */
class ModerateSignatureVerifier extends AbstractSignatureVerifier {

    /**
     * ONLY_END_ENTITY limits revocation checking to the leaf certificate. SOFT_FAIL lets the
     * standard PKIX checker pass when revocation status cannot be obtained, for example when a
     * network error stops it.
     */
    private static final EnumSet<PKIXRevocationChecker.Option> OPTIONS = EnumSet.of(
        PKIXRevocationChecker.Option.ONLY_END_ENTITY, PKIXRevocationChecker.Option.SOFT_FAIL);

    ModerateSignatureVerifier(KeyStore keyStore)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, IOException {

        super(keyStore);
    }

    ModerateSignatureVerifier(KeyStore keyStore, Version launcherVersion)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {

        super(keyStore, launcherVersion);
    }

    @Override
    protected Optional<SignatureVerifiable.Warning> checkVersions(Version launcherVersion, Version gatewayVersion) throws CertPathValidatorException {
        // Moderate should block old gateways
        if (gatewayVersion.isOlderThan(SignatureVerifier.VERIFICATION_ADDED)) {
            throw new CertPathValidatorException(
                "Moderate verification enabled and an old gateway was blocked " +
                "which does not support Signature Verification");
        }
        // No Warning is produced here; a gateway that is not older than VERIFICATION_ADDED simply
        // passes.
        return Optional.empty();
    }

    @Override
    protected Optional<Set<PKIXRevocationChecker.Option>> getRevocationOptions() {
        return Optional.of(OPTIONS);
    }
}
