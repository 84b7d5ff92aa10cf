package com.garvozo.ignition.gateway.secrets;

import java.io.Closeable;
import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * A wrapper for plaintext bytes that can be cleared after use.
 * <p>
 *     To obtain a Plaintext, use {@link Plaintext#fromBytes}. To get the byte value, use {@link Plaintext#getBytes()}.
 *     To clear and release the bytes, use {@link Plaintext#clear()}.
 * </p>
 * <p>
 *     We encourage users to use a try-with-resources block when interacting with the {@code Plaintext} object so
 *     that it is cleared in case of an early-exit.
 * </p>
 */
public class Plaintext implements Closeable, Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * This field is not final because null marks the cleared state that checkBytes tests. It holds
     * the caller's array with no copy, so clearing zeroes the caller's array too.
     */
    private byte[] bytes;

    private Plaintext(byte[] bytes) {
        // A null array is rejected here, so null only ever means the instance has been cleared.
        this.bytes = Objects.requireNonNull(bytes, "bytes cannot be null");
    }

    /**
     * Create a {@code Plaintext} instance from the specified plaintext bytes.
     */
    public static Plaintext fromBytes(byte[] bytes) {
        return new Plaintext(bytes);
    }

    /**
     * Create a {@code Plaintext} instance from the specified string.
     *
     * @param str the string to encode as bytes
     * @return A {@code Plaintext} instance representing the specified string.
     * @see Plaintext#fromString(String, Charset)
     */
    public static Plaintext fromString(String str) {
        return fromString(str, StandardCharsets.UTF_8);
    }

    /**
     * Create a {@code Plaintext} instance from the specified string.
     *
     * @param str the string to encode as bytes
     * @param charset the character set used to encode the string
     * @return A {@code Plaintext} instance representing the specified string.
     */
    public static Plaintext fromString(String str, Charset charset) {
        // The string itself cannot be zeroed; only the encoded byte array this produces is cleared
        // later.
        return fromBytes(Objects.requireNonNull(str, "str cannot be null")
            .getBytes(Objects.requireNonNull(charset, "charset cannot be null")));
    }

    /**
     * Get a reference to the byte array. This is <em>not</em> a copy. Care must be taken to not modify or retain these
     * bytes. Future edits to the array via this reference will be reflected in this instance.
     *
     * @return a reference to the byte array
     * @throws IllegalStateException if this {@code Plaintext} has been cleared
     */
    public byte[] getBytes() {
        checkBytes();

        return bytes;
    }

    private void checkBytes() {
        if (this.bytes == null) {
            throw new IllegalStateException("The Plaintext instance has been cleared and is no longer usable");
        }
    }

    /**
     * Get this {@code Plaintext} as a string using UTF-8 character set.
     *
     * @return a string representation of this {@code Plaintext}
     * @throws IllegalStateException if this {@code Plaintext} has been cleared
     */
    public String getAsString() {
        return getAsString(StandardCharsets.UTF_8);
    }

    /**
     * Get this {@code Plaintext} as a string using the given character set.
     *
     * @return a string representation of this {@code Plaintext}
     * @throws IllegalStateException if this {@code Plaintext} has been cleared
     */
    public String getAsString(Charset charset) {
        checkBytes();
        
        // The returned String is a separate copy that clear() cannot wipe.
        return new String(bytes, charset);
    }

    /**
     * Clear the underlying bytes.
     *
     * @throws IllegalStateException if {@link #clear()} was called previously
     */
    public void clear() {
        // A second explicit clear() throws here; use close() when the instance may already have
        // been cleared.
        checkBytes();

        // The array is zeroed before the reference is dropped, so every holder of the array
        // returned by getBytes() sees zeros.
        Arrays.fill(bytes, (byte) 0);
        bytes = null;
    }

    /**
     * Clear the underlying bytes, if they have not yet been cleared.
     */
    @Override
    public void close() {
        // The null guard makes close() idempotent, so a try-with-resources block can run after a
        // manual clear() without throwing.
        if (bytes != null) {
            clear();
        }
    }
}
