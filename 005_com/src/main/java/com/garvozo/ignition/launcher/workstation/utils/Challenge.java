/*
 * Parses a URL-safe Base64 message and decrypts it with AES in CBC mode. The message holds a
 * 4-byte big-endian IV length, then the IV, then the ciphertext. The result is returned as
 * URL-safe Base64 again. `from` splits the message into a `Challenge`, `decryptedAndEncoded`
 * decrypts it, and `handle` chains the two using the class key.
 */
package com.garvozo.ignition.launcher.workstation.utils;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Challenge {

    static final String KEY = "REPLACE_WITH_BASE64_KEY";
    static final String KEY_SPEC = "AES";
    static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final byte[] iv;
    private final byte[] data;

    Challenge(byte[] iv, byte[] data) {
        this.iv = iv;
        this.data = data;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getData() {
        return data;
    }

    public String decryptedAndEncoded(byte[] key) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(key, KEY_SPEC);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        IvParameterSpec paramSpec = new IvParameterSpec(iv);


        cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
        // `doFinal` strips the PKCS5 padding, so the output can be shorter than `data`. A wrong
        // key or corrupted ciphertext usually fails here with an exception instead of returning
        // garbage.
        return Base64.getUrlEncoder().encodeToString(cipher.doFinal(data));
    }

    public static Challenge from(String message) {
        ByteBuffer messageBuffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(message));
        // `ByteBuffer` reads big-endian by default, so leading bytes 00 00 00 10 give a 16-byte
        // IV. A length larger than what follows makes the next `get` throw.
        int ivLength = messageBuffer.getInt();
        byte[] iv = new byte[ivLength];
        messageBuffer.get(iv);

        // Everything after the IV is the ciphertext, and it may be empty.
        byte[] data = new byte[messageBuffer.remaining()];
        messageBuffer.get(data);

        return new Challenge(iv, data);
    }

    public static String handle(String message) throws Exception {
        return from(message)
                .decryptedAndEncoded(Base64.getUrlDecoder().decode(KEY));
    }
}
