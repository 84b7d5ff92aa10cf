/*
 * Sets the strictest verification mode's rules. It rejects dev gateways and gateways older than
 * the signing cut-off. It requests end-entity-only revocation checks with no soft failure. Both
 * constructors only forward to AbstractSignatureVerifier.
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

public class StrictSignatureVerifier extends AbstractSignatureVerifier {

    /**
     * Unlike the moderate mode, SOFT_FAIL is absent. Under the standard PKIX checker, a revocation
     * status that cannot be determined, for example because of a network error, fails validation
     * instead of passing.
     */
    private static final EnumSet<PKIXRevocationChecker.Option> OPTIONS =
        EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY);

    StrictSignatureVerifier(KeyStore keyStore)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, IOException {

        super(keyStore);
    }

    StrictSignatureVerifier(KeyStore keyStore, Version launcherVersion)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {

        super(keyStore, launcherVersion);
    }

    /**
     * The dev check runs first, so a gateway that is both dev and old is rejected with the dev
     * message. Both rejections throw CertPathValidatorException, so the caller treats them as a
     * failed certificate path.
     */
    @Override
    protected Optional<SignatureVerifiable.Warning> checkVersions(Version launcherVersion, Version gatewayVersion)
        throws CertPathValidatorException {

        // Strict should block dev gateways
        if (gatewayVersion.isDev()) {
            throw new CertPathValidatorException(
                "Strict verification enabled and dev gateways are blocked");
        }

        // Strict should block old gateways
        if (gatewayVersion.isOlderThan(SignatureVerifier.VERIFICATION_ADDED)) {
            throw new CertPathValidatorException(
                "Strict verification enabled and an old gateway was blocked " +
                "which does not support Signature Verification");
        }

        // No Warning is ever returned; any gateway that survives both checks passes silently.
        return Optional.empty();
    }

    @Override
    protected Optional<Set<PKIXRevocationChecker.Option>> getRevocationOptions() {
        return Optional.of(OPTIONS);
    }
}
