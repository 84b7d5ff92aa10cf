package com.garvozo.ignition.gateway.secrets;

import java.time.InstantSource;
import java.util.HexFormat;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.OctetSequenceJsonWebKey;

/**
 * The encryption service of a gateway that has no keys of its own (no root key password is set):
 * it encrypts with a key built into the gateway. That keeps stored secrets from being read as plain
 * text, but anyone with the gateway's code can decrypt them; a root key password, which makes the
 * gateway generate and use its own keys, is needed for real protection.
 */
public class DefaultSystemEncryptionService extends CustomSystemEncryptionService {

    private static final String DEFAULT_KEY_ID = "default";
    /**
     * A fixed key, the same in every gateway using this service. Any of them can decrypt the
     * others' data.
     */
    private static final byte[] DEFAULT_KEY =
        HexFormat.of().parseHex("c4c69274460d92648afa058b44d174d3508a09caf687c14f772adc557a6bb892");

    public DefaultSystemEncryptionService(InstantSource clock) {
        super(clock, defaultKeySet());
    }

    private static JsonWebKeySet defaultKeySet() {
        OctetSequenceJsonWebKey key = new OctetSequenceJsonWebKey(new javax.crypto.spec.SecretKeySpec(DEFAULT_KEY, "AES"));
        // This ID goes into each ciphertext's "kid" header. Data encrypted here decrypts only with
        // a key whose ID is "default".
        key.setKeyId(DEFAULT_KEY_ID);
        return new JsonWebKeySet(key);
    }
}
