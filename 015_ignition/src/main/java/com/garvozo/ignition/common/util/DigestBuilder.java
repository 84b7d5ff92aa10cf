package com.garvozo.ignition.common.util;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;
import com.garvozo.ignition.common.ImmutableBytes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * A wrapper for {@link MessageDigest} that provides easier static creation and
 * chainable update methods for common value types.
 */
public class DigestBuilder {
    /**
     * MessageDigest holds running state, so one builder must not be updated from several threads
     * at once.
     */
    private final MessageDigest digest;

    public static DigestBuilder md5() {
        try {
            return custom("MD5");
        } catch (NoSuchAlgorithmException e) {
            // This should never happen--MD5 is a base requirement for Java
            throw new RuntimeException(e);
        }
    }

    public static DigestBuilder sha1() {
        try {
            return custom("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // This should never happen--SHA-1 is a base requirement for Java
            throw new RuntimeException(e);
        }
    }


    public static DigestBuilder sha256() {
        try {
            return custom("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // This should never happen--SHA-256 is a base requirement for Java
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws NoSuchAlgorithmException for a name no installed provider supports. Each call gets
     * its own MessageDigest.
     */
    public static DigestBuilder custom(String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return new DigestBuilder(digest);
    }

    private DigestBuilder(MessageDigest digest) {
        this.digest = digest;
    }

    /**
     * Update the digest with the supplied input string interpreted with UTF-8 encoding.
     * <p>
     * equivalent to: {@code update(input, StandardCharsets.UTF_8)}
     */
    public DigestBuilder update(String input) {
        update(input, StandardCharsets.UTF_8);
        return this;
    }

    /**
     * Update the digest with the supplied input string interpreted with the supplied charset.
     * <p>
     * equivalent to {@code digest.update(input.getBytes(charset)); return this;}
     */
    public DigestBuilder update(String input, Charset charset) {
        // No length or separator is added, so "ab" then "c" digests the same as "a" then "bc".
        // Callers that need boundaries must add them.
        digest.update(input.getBytes(charset));
        return this;
    }

    /**
     * Update the digest with the supplied input boolean.
     * <p>
     * equivalent to {@code return update(input ? (byte) 1 : (byte) 0)}
     */
    public DigestBuilder update(boolean input) {
        // true feeds the single byte 0x01 and false feeds 0x00, exactly as update((byte) 1) or
        // update((byte) 0).
        return update(input ? (byte) 1 : (byte) 0);
    }

    /**
     * Update the digest with the supplied input byte.
     * <p>
     * equivalent to {@code digest.update(input); return this;}
     */
    public DigestBuilder update(byte input) {
        digest.update(input);
        return this;
    }

    /**
     * Update the digest with the supplied input short.
     * <p>
     * equivalent to {@code update(Shorts.toByteArray(input)); return this;}
     */
    public DigestBuilder update(short input) {
        update(Shorts.toByteArray(input));
        return this;
    }

    /**
     * Update the digest with the supplied input int.
     * <p>
     * equivalent to {@code update(Ints.toByteArray(input)); return this;}
     */
    public DigestBuilder update(int input) {
        // Ints are fed big-endian as four bytes, so 1 feeds 00 00 00 01. Widths are not recorded:
        // update(1) gives the same digest as update((short) 0) then update((short) 1).
        update(Ints.toByteArray(input));
        return this;
    }

    /**
     * Update the digest with the supplied input long.
     * <p>
     * equivalent to {@code update(Longs.toByteArray(input)); return this;}
     */
    public DigestBuilder update(long input) {
        update(Longs.toByteArray(input));
        return this;
    }

    /**
     * Update the digest with the supplied input float. This uses the raw bit pattern
     * of {@link Float#floatToRawIntBits(float)}.
     * <p>
     * equivalent to {@code update(Float.floatToRawIntBits(input)); return this;}
     */
    public DigestBuilder update(float input) {
        // Raw bits keep 0.0f and -0.0f apart, and distinct NaN bit patterns stay distinct.
        update(Float.floatToRawIntBits(input));
        return this;
    }

    /**
     * Update the digest with the supplied input double. This uses the raw bit pattern
     * of {@link Double#doubleToRawLongBits(double)}
     * <p>
     * equivalent to {@code update(Double.doubleToRawLongBits(input)); return this;}
     */
    public DigestBuilder update(double input) {
        update(Double.doubleToRawLongBits(input));
        return this;
    }

    /**
     * Update the digest with the supplied byte array.
     * <p>
     * equivalent to {@code digest.update(input); return this;}
     */
    public DigestBuilder update(byte[] input) {
        digest.update(input);
        return this;
    }

    /**
     * Update the digest with the supplied {@link ImmutableBytes}.
     * <p>
     * equivalent to {@code bytes.updateDigest(digest); return this;}
     */
    public DigestBuilder update(ImmutableBytes bytes) {
        bytes.updateDigest(digest);
        return this;
    }

    /**
     * Update the digest with the supplied array of shorts.
     * <p>
     * equivalent to {@code for(short num : input) update(num); return this;}
     */
    public DigestBuilder update(short[] input) {
        for (short i : input) update(i);
        return this;
    }


    /**
     * Update the digest with the supplied array of ints.
     * <p>
     * equivalent to {@code for(int num : input) update(num); return this;}
     */
    public DigestBuilder update(int[] input) {
        // Elements are fed back to back with no length, so {1, 2} in one call equals {1} then {2}.
        for (int i : input) update(i);
        return this;
    }


    /**
     * Update the digest with the supplied array of longs.
     * <p>
     * equivalent to {@code for(long num : input) update(num); return this;}
     */
    public DigestBuilder update(long[] input) {
        for (long i : input) update(i);
        return this;
    }


    /**
     * Update the digest with the supplied array of floats. This uses the raw bit pattern
     * of {@link Float#floatToRawIntBits(float)}.
     * <p>
     * equivalent to {@code for(float num : input) update(num); return this;}
     */
    public DigestBuilder update(float[] input) {
        for (float i : input) update(i);
        return this;
    }


    /**
     * Update the digest with the supplied array of doubles. This uses the raw bit pattern
     * of {@link Double#doubleToRawLongBits(double)}.
     * <p>
     * equivalent to {@code for(double num : input) update(num); return this;}
     */
    public DigestBuilder update(double[] input) {
        for (double i : input) update(i);
        return this;
    }


    /**
     * Reset the digest for a new build.
     * <p>
     * equivalent to {@code digest.reset(); return this;}
     */
    public DigestBuilder reset() {
        digest.reset();
        return this;
    }

    /**
     * Build the digest and reset the digest for a new build.
     * <p>
     * equivalent to {@code byte[] bs = digest.digest(); digest.reset(); return bs;}
     */
    public byte[] build() {
        // After build the builder is empty and can start a new digest.
        byte[] bs = digest.digest();
        digest.reset();
        return bs;
    }

    /**
     * Build the digest and reset the digest for a new build.
     * Finally map the built digest to a Hex string.
     */
    public String buildHexString() {
        // Hex output is lowercase, two characters per byte, so an MD5 result becomes 32
        // characters.
        return Hex.encodeHexString(build());
    }
}
