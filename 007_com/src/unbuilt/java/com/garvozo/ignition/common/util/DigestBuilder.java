/*
 * Accumulates bytes into one MessageDigest through chained update calls, then turns them into a
 * digest or a lowercase hex string. Each typed update reduces its value to bytes and feeds them in
 * call order, so the same sequence of calls yields the same hash. build returns the hash and
 * leaves the digest reset, so one builder can hash several inputs one after another.
 */
package com.garvozo.ignition.common.util;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Wraps a {@link MessageDigest} and exposes a fluent API for updating with different types and building a digest value
 * or hex string.
 */
public class DigestBuilder {


    private final MessageDigest digest;

    public static DigestBuilder md5() {
        // MD5, SHA-1 and SHA-256 must be present on every Java platform, so the checked exception
        // is rethrown unchecked rather than declared.
        try {
            return custom("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static DigestBuilder sha1() {
        try {
            return custom("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static DigestBuilder sha256() {
        try {
            return custom("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static DigestBuilder custom(String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return new DigestBuilder(digest);
    }

    private DigestBuilder(MessageDigest digest) {
        this.digest = digest;
    }

    public DigestBuilder update(String input) {
        update(input, StandardCharsets.UTF_8);
        return this;
    }

    public DigestBuilder update(String input, Charset charset) {
        digest.update(input.getBytes(charset));
        return this;
    }

    public DigestBuilder update(boolean input) {
        // A boolean becomes a single byte, 1 for true and 0 for false.
        return update(input ? (byte) 0x01 : (byte) 0x0);
    }

    public DigestBuilder update(byte input) {
        digest.update(input);
        return this;
    }

    public DigestBuilder update(short input) {
        // Guava writes the value big-endian; for example, the short 258 feeds the bytes 0x01 0x02.
        update(Shorts.toByteArray(input));
        return this;
    }

    public DigestBuilder update(int input) {
        update(Ints.toByteArray(input));
        return this;
    }

    public DigestBuilder update(long input) {
        update(Longs.toByteArray(input));
        return this;
    }

    public DigestBuilder update(float input) {
        // Raw bits are used, so 0.0f and -0.0f feed different bytes and give different digests; a
        // float adds 4 bytes and a double adds 8.
        update(Float.floatToRawIntBits(input));
        return this;
    }

    public DigestBuilder update(double input) {
        update(Double.doubleToRawLongBits(input));
        return this;
    }

    public DigestBuilder update(byte[] input) {
        digest.update(input);
        return this;
    }

    public DigestBuilder update(short[] input) {
        // Elements are fed one after another with no length or separator, so int[]{1, 2} hashes
        // the same as update(1) followed by update(2).
        for (short i : input) {
            update(i);
        }
        return this;
    }

    public DigestBuilder update(int[] input) {
        for (int i : input) {
            update(i);
        }
        return this;
    }

    public DigestBuilder update(long[] input) {
        for (long i : input) {
            update(i);
        }
        return this;
    }

    public DigestBuilder update(float[] input) {
        for (float i : input) {
            update(i);
        }
        return this;
    }

    public DigestBuilder update(double[] input) {
        for (double i : input) {
            update(i);
        }
        return this;
    }

    public DigestBuilder reset() {
        digest.reset();
        return this;
    }

    public byte[] build() {
        byte[] bs = digest.digest();
        // digest() already resets the MessageDigest under its contract; the explicit reset keeps
        // the builder ready for new input either way.
        digest.reset();
        return bs;
    }

    public String buildHexString() {
        // Hex encoding gives two characters per byte, so a 16-byte MD5 result becomes 32
        // characters.
        return Hex.encodeHexString(build());
    }
}
