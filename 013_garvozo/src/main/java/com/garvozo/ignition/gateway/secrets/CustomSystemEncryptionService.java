package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;

import java.security.Key;
import java.time.InstantSource;
import java.util.List;
import java.util.Objects;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

/**
 * Encrypts with the primary (last) key of a key encryption key set, as a JWE (A256KW, AES-256-GCM)
 * in flattened JSON form whose "kid" header names the key; decrypts with whichever key of the set
 * the "kid" names, so data encrypted before a key rotation stays readable.
 */
public class CustomSystemEncryptionService implements SystemEncryptionService {

    private static final JsonWebEncryptionAlgorithms ALGORITHMS = JsonWebEncryptionAlgorithms.A256KW_WITH_AES_256_GCM;

    private final InstantSource clock;
    /**
     * Fixed at construction, so later changes to the key set are not seen. The last key is the
     * primary one.
     */
    private final List<JsonWebKey> keys;

    public CustomSystemEncryptionService(InstantSource clock, JsonWebKeySet keyEncryptionKeySet) {
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.keys = List.copyOf(Objects.requireNonNull(keyEncryptionKeySet, "keyEncryptionKeySet cannot be null")
            .getJsonWebKeys());
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("keyEncryptionKeySet cannot be empty");
        }
    }

    private JsonWebKey getPrimaryKey() {
        // To rotate keys, append the new key to the set. Keys already in the set must stay so
        // older data can be decrypted.
        return keys.get(keys.size() - 1);
    }

    @Override
    public JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException {
        JsonWebKey primaryKey = getPrimaryKey();
        try {
            JsonWebEncryption jwe = new JsonWebEncryption();
            ALGORITHMS.applyConstraints(jwe).applyHeaders(jwe);
            // A key without an ID leaves the "kid" header out. Decryption then tries every key.
            if (primaryKey.getKeyId() != null) {
                jwe.setKeyIdHeaderValue(primaryKey.getKeyId());
            }
            // when it was encrypted, for whoever inspects the ciphertext
            jwe.setHeader("iat", clock.instant().getEpochSecond());
            jwe.setKey(primaryKey.getKey());
            jwe.setPlaintext(plaintext.getBytes());
            return FlatJsonWebEncryption.fromJsonWebEncryption(jwe).toJsonTree();
        } catch (JoseException e) {
            throw new SystemEncryptionServiceException("Unable to encrypt plaintext", e);
        }
    }

    @Override
    public Plaintext decryptFromJson(JsonElement ciphertext) throws SystemEncryptionServiceException {
        JsonWebEncryption jwe;
        try {
            jwe = FlatJsonWebEncryption.fromJsonTree(ciphertext).toJsonWebEncryption();
        } catch (Exception e) {
            throw new SystemEncryptionServiceException("Unable to read ciphertext", e);
        }
        // Restricts decryption to ALGORITHMS, whatever the ciphertext's header names.
        ALGORITHMS.applyConstraints(jwe);

        String keyId = jwe.getKeyIdHeaderValue();
        Exception failure = null;
        // newest key first: it is the likeliest match when the ciphertext names no key
        for (int i = keys.size() - 1; i >= 0; i--) {
            JsonWebKey key = keys.get(i);
            // With a "kid", only keys with that exact ID are tried, and keys with no ID are
            // skipped. Without one, keys are tried until one decrypts.
            if (keyId != null && !keyId.equals(key.getKeyId())) {
                continue;
            }
            try {
                Key secretKey = key.getKey();
                jwe.setKey(secretKey);
                return Plaintext.fromBytes(jwe.getPlaintextBytes());
            } catch (JoseException e) {
                failure = e;
            }
        }

        // No failure means no key matched the "kid". Without a "kid", at least one key is always
        // tried, since the set is never empty.
        if (failure == null) {
            throw new SystemEncryptionServiceException("No key encryption key with ID '" + keyId + "'");
        }
        // Only the last key's failure is reported.
        throw new SystemEncryptionServiceException("Unable to decrypt ciphertext", failure);
    }
}
