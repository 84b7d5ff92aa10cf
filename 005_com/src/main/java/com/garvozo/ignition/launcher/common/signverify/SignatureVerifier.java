package com.garvozo.ignition.launcher.common.signverify;

import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStore;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

/**
 * The {@code SignatureVerifier} class is the intended API for interacting with any of the signature verify methods
 * otherwise different parts of the program don't know or care about the different implementations.
 * {@link SignatureVerifiable} also allows for the actual algorithm we use to verify Ignition to change without
 * affecting any of the modularized code that reads from it
 */
public final class SignatureVerifier {

    static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(SignatureVerifier.class);

    private static KeyStore javaKeystore;

    public static final Strength DEFAULT_STRENGTH = Strength.MODERATE;

    /**
     * Gateways whose version is older than this are treated as lacking signature support by the
     * moderate and strict modes.
     */
    static final Version VERIFICATION_ADDED = Version.parse("8.1.34");

    private static final Map<Strength, VerifiableConstructor> VERIFIERS;

    static {
        try {
            // A failure here leaves javaKeystore null instead of failing class loading, so every
            // later call to from() throws a SignatureVerifyInitializationException.
            javaKeystore = TrustStoreContext.getJvmKeystore();
        } catch (TrustStore.TrustStoreException | KeyStoreException e) {
            LOGGER.errorf("Exception encountered initializing java trust store. Launching will fail", e);
        }
        // Every Strength must have an entry; a strength missing from this map makes from() throw
        // "Unknown Mode". Map.of also rejects duplicate keys at class load.
        VERIFIERS = Map.of(
            Strength.LOOSE, LooseSignatureVerifier::new,
            Strength.LENIENT, LenientSignatureVerifier::new,
            Strength.AIR_GAPPED, AirGappedSignatureVerifier::new,
            Strength.MODERATE, ModerateSignatureVerifier::new,
            Strength.STRICT, StrictSignatureVerifier::new
        );
    }

    /**
     * A null strength also ends in the "Unknown Mode" exception, since get returns null for it.
     */
    public static SignatureVerifiable from(Strength strength)
        throws SignatureVerifiable.SignatureVerifyInitializationException {

        // A new verifier is built on each call, using the single-argument constructor without a
        // launcher version.
        return getVerifiable(
            Optional.ofNullable(VERIFIERS.get(strength))
                .orElseThrow(() -> new SignatureVerifiable.SignatureVerifyInitializationException(
                    "Unknown Mode for Signature Verification")));
    }

    /**
     * Checked exceptions from the verifier constructor are wrapped so callers handle one exception
     * type.
     */
    private static SignatureVerifiable getVerifiable(VerifiableConstructor constructor)
        throws SignatureVerifiable.SignatureVerifyInitializationException {

        if (javaKeystore != null) {
            try {
                return constructor.get(javaKeystore);
            } catch (
                NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | KeyStoreException
                | IOException e
            ) {
                throw new SignatureVerifiable.SignatureVerifyInitializationException(e);
            }
        }

        // catches if java truststore failed to initialize above
        throw new SignatureVerifiable.SignatureVerifyInitializationException(
            "Java Trust Store failed initialization. Launching will fail");
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private SignatureVerifier() {
        throw new UnsupportedOperationException("SignatureVerify cannot be instantiated");
    }

    /**
     * Specifies the strength of the signature verification used to limit what Ignition installation files may be
     * run on this client
     *
     * @see #VERIFIERS
     */
    public enum Strength {

        /**
         * Loosest verification strength
         *
         * @see LooseSignatureVerifier
         */
        LOOSE,

        /**
         * Signature Verification enabled, but only for logging purposes.
         *
         * @see LenientSignatureVerifier
         */
        LENIENT,

        /**
         * Verification that an installer is the one being shipped by Inductive Automation
         *
         * @see AirGappedSignatureVerifier
         */
        AIR_GAPPED,

        /**
         * Verification that an installer is the one being shipped by Inductive Automation
         * and blocks old gateways without signing capabilities from launching. Used when no flags are given.
         *
         * @see ModerateSignatureVerifier
         */
        MODERATE,

        /**
         * Signature Verification for everything strict. Fails for distros from dev
         * environments, old gateways etc.
         *
         * @see StrictSignatureVerifier
         */
        STRICT

    }

    /**
     * Constructor for creating a {@link SignatureVerifiable}
     *
     * @see SignatureVerifier#VERIFIERS
     * @see SignatureVerifier#getVerifiable
     */
    @FunctionalInterface
    private interface VerifiableConstructor {

        /**
         * Matches the single-argument KeyStore constructors of the verifier classes so they can be
         * used as method references.
         */
        SignatureVerifiable get(KeyStore keyStore)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            IOException;

    }

}
