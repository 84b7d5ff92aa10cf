/*
 * Issues random URL-safe tokens and signs and verifies JWTs with one HMAC key created lazily in
 * memory. serializeJwt and deserializeJwt share that key: the signer sets it directly, and the
 * verifier resolves it by key id through a consumer built once. The key lives only in static state
 * of this process, so a token verifies only in the same run that signed it.
 */
package com.garvozo.ignition.gateway.auth.util;

import com.garvozo.ignition.common.util.SecureRandomProvider;

import java.util.Base64;
import java.util.Collections;
import java.util.Objects;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwk.OctetSequenceJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

public final class AuthUtil {
    private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static OctetSequenceJsonWebKey SECRET_KEY;

    private static JwtConsumer JWT_CONSUMER;

    private AuthUtil() {
        throw new IllegalStateException("Util class should not be instantiated");
    }

    /**
     * Generates a random base 64 encoded string with the given number of bytes as entropy.
     */
    public static String generateRandomBase64String(int entropyCountInBytes) {
        // Enforced only when assertions are enabled.
        assert entropyCountInBytes > 0;

        byte[] bytes = new byte[entropyCountInBytes];
        SecureRandomProvider.get().nextBytes(bytes);

        // URL-safe without padding: 32 bytes (256 bits) encode to 43 characters, since 256 / 6
        // rounds up to 43.
        return BASE64_ENCODER.encodeToString(bytes);
    }

    /**
     * Synchronized so that concurrent first calls create a single key; every token is signed and
     * checked with it.
     */
    private static synchronized JsonWebKey getSecretKey() {
        if (SECRET_KEY == null) {
            SECRET_KEY = OctJwkGenerator.generateJwk(256);
            // The id must match the "k1" header written by serializeJwt, or the JWKS resolver
            // finds no key to verify with.
            SECRET_KEY.setKeyId("k1");
        }

        return SECRET_KEY;
    }

    /**
     * Calls getSecretKey while holding the same class monitor, which is reentrant, so the consumer
     * and signer always share one key.
     */
    private static synchronized JwtConsumer getJwtConsumer() {
        if (JWT_CONSUMER == null) {
            JsonWebKey sk = getSecretKey();

            // Tolerates 30 seconds of clock difference, skips audience checks, and accepts only
            // HS256 signatures.
            JWT_CONSUMER = new JwtConsumerBuilder()
                    .setAllowedClockSkewInSeconds(30)
                    .setSkipDefaultAudienceValidation()
                    .setVerificationKeyResolver(new JwksVerificationKeyResolver(Collections.singletonList(sk)))
                    .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "HS256")
                    )
                    .build(); // create the JwtConsumer instance
        }

        return JWT_CONSUMER;
    }

    /**
     * Serializes the give JWT claims to a string.
     */
    public static String serializeJwt(JwtClaims jwtClaims) throws JoseException {
        String payload = Objects.requireNonNull(jwtClaims, "jwtClaims cannot be null").toJson();
        JsonWebKey sk = getSecretKey();

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(payload);
        jws.setKey(sk.getKey());
        jws.setKeyIdHeaderValue("k1");
        jws.setAlgorithmHeaderValue("HS256");

        return jws.getCompactSerialization();
    }

    /**
     * Deserialize the given JWT.
     */
    public static JwtClaims deserializeJwt(String jwt) throws InvalidJwtException {
        JwtConsumer c = getJwtConsumer();
        // Throws InvalidJwtException when the signature, algorithm or time claims fail validation.
        return c.processToClaims(Objects.requireNonNull(jwt, "jwt cannot be null"));
    }
}
