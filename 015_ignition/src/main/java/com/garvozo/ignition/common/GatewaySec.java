package com.garvozo.ignition.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Symmetric (DESede) encryption of short strings such as credentials that travel between clients and the gateway,
 * or that the gateway stores in its configuration. The cipher text is written as hexadecimal text.
 * <p>
 * The one-argument methods use the built-in key, which clients and gateway share. Stored gateway values use
 * {@link #customKeyOrDefault()}, which is derived from the {@link SystemProps#GATEWAY_CUSTOM_ENCODING_KEY} system
 * property when it is set, so that an installation can use its own key.
 */
public final class GatewaySec {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    /**
     * Seed text the built-in key is derived from.
     */
    private static final String DEFAULT_KEY_SEED = "com.garvozo.ignition.common.GatewaySec";

    /**
     * Derived once when the class loads. Every side computes the same bytes from the same seed, so
     * changing the seed makes text encrypted earlier unreadable.
     */
    private static final byte[] DEFAULT_KEY = deriveKey(DEFAULT_KEY_SEED);

    private GatewaySec() {
    }

    /**
     * Encrypts the text with the built-in key.
     */
    public static String encrypt(String plainText) throws Exception {
        return encrypt(plainText, DEFAULT_KEY);
    }

    /**
     * Decrypts text produced by {@link #encrypt(String)}.
     */
    public static String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, DEFAULT_KEY);
    }

    /**
     * Encrypts the text with the given DESede key material (at least 24 bytes).
     */
    public static String encrypt(String plainText, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, toSecretKey(key));
        // Text is encoded as UTF-8 so non-ASCII characters survive. PKCS5 padding fills out 8-byte
        // blocks, e.g. 5 bytes of text give one block, written as 16 hex digits.
        return HexFormat.of().formatHex(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts text produced by {@link #encrypt(String, byte[])} with the same key.
     *
     * @throws IllegalArgumentException if the text is not hexadecimal
     */
    public static String decrypt(String cipherText, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, toSecretKey(key));
        // Surrounding whitespace is trimmed before the hex is parsed, so a stored value with a
        // trailing newline still decodes.
        return new String(cipher.doFinal(HexFormat.of().parseHex(cipherText.trim())), StandardCharsets.UTF_8);
    }

    /**
     * The key for values the gateway stores: derived from the custom encoding key system property when it is set,
     * otherwise the built-in key. The returned array is a copy.
     */
    public static byte[] customKeyOrDefault() {
        String custom = SystemProps.GATEWAY_CUSTOM_ENCODING_KEY.getValueOrNull();
        // A blank property counts as unset, so the built-in key is used rather than a key derived
        // from whitespace.
        if (custom != null && !custom.isBlank()) {
            return deriveKey(custom);
        }
        // Copied so that a caller changing the returned array cannot change the key used by every
        // other call.
        return Arrays.copyOf(DEFAULT_KEY, DEFAULT_KEY.length);
    }

    private static SecretKey toSecretKey(byte[] key) throws Exception {
        // DESedeKeySpec uses the first 24 bytes and throws InvalidKeyException if fewer are given.
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESedeKeySpec(key));
    }

    /**
     * Any text is turned into 24 bytes of DESede key material by hashing it.
     */
    private static byte[] deriveKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes and the first 24 (DES_EDE_KEY_LEN) are kept, so a seed of any
            // length yields key material of the right size.
            return Arrays.copyOf(digest, DESedeKeySpec.DES_EDE_KEY_LEN);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required of every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
