/*
 * Makes random URL-safe strings and signs and verifies JWTs with an HMAC SHA-256 key created
 * lazily in memory. The key and the JWT consumer are each built once on first use and held in
 * static fields, so serializeJwt and deserializeJwt share the same key. A token verifies only
 * against that key while it is held; a token signed under any other key fails verification.
 */
package com.garvozo.ignition.gateway.auth.util;

import com.garvozo.ignition.common.util.SecureRandomProvider;

import java.util.Base64;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwk.OctetSequenceJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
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
     * Returns the bytes as URL-safe Base64 without padding; for example, 32 bytes (256 bits)
     * encode to 43 characters. The count must be positive.
     */
    @Nonnull
    public static String generateRandomBase64String(int entropyCountInBytes) {
        assert entropyCountInBytes > 0;
        final byte[] bytes = new byte[entropyCountInBytes];
        SecureRandomProvider.get().nextBytes(bytes);
        return BASE64_ENCODER.encodeToString(bytes);
    }

    /**
     * Synchronized so concurrent first calls create only one 256-bit key. The key id set here is
     * the value serializeJwt puts in the header and the value the consumer's resolver matches.
     */
    private synchronized static JsonWebKey getSecretKey() {
        if (SECRET_KEY == null) {
            SECRET_KEY = OctJwkGenerator.generateJwk(256);
            SECRET_KEY.setKeyId("k1");
        }
        return SECRET_KEY;
    }

    private synchronized static JwtConsumer getJwtConsumer() {
        if (JWT_CONSUMER == null) {
            JsonWebKey secretKey = getSecretKey();
            // Accepts tokens within 30 seconds of clock skew and skips the default audience check.
            // It resolves the verification key only from the single secret key and permits only
            // HS256 signatures.
            JWT_CONSUMER = new JwtConsumerBuilder()
                    .setAllowedClockSkewInSeconds(30)
                    .setSkipDefaultAudienceValidation()
                    .setVerificationKeyResolver(new JwksVerificationKeyResolver(Collections.singletonList(secretKey)))
                    .setJwsAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                            AlgorithmIdentifiers.HMAC_SHA256))
                    .build();
        }
        return JWT_CONSUMER;
    }

    public static String serializeJwt(JwtClaims jwtClaims) throws JoseException {
        JsonWebKey secretKey = getSecretKey();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(jwtClaims.toJson());
        jws.setKey(secretKey.getKey());
        jws.setKeyIdHeaderValue(secretKey.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        return jws.getCompactSerialization();
    }

    /**
     * Throws InvalidJwtException when the token fails the consumer's checks, such as a signature
     * made with another key or an algorithm other than HS256.
     */
    public static JwtClaims deserializeJwt(String jwt) throws InvalidJwtException {
        JwtConsumer jwtConsumer = getJwtConsumer();
        return jwtConsumer.processToClaims(jwt);
    }

}
