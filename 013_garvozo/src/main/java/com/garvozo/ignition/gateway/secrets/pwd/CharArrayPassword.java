package com.garvozo.ignition.gateway.secrets.pwd;

import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * Password instance backed by a {@code char} array.
 *
 * <p>
 *     This is likely the most secure password option available, as the password is primarily backed
 *     by the {@code char} array. When the object is closed, the array is filled with spaces ({@code ' '})
 *     to clear the password from memory.
 *
 *     When the object is created, the password is copied into a new array to prevent further access
 *     to the password.
 */
public class CharArrayPassword implements Password {

    private final char[] password;

    public CharArrayPassword(char[] password) {
        // The array is cloned so later changes to the caller's array cannot alter this password,
        // and close() only wipes this copy.
        this.password = Objects.requireNonNull(password, "password cannot be null").clone();
    }

    @Override
    public CharBuffer asCharBuffer() {
        // Wraps the live array rather than copying it, so any buffer handed out reads spaces after
        // close().
        return CharBuffer.wrap(password);
    }

    @Override
    public void close() {
        // Overwrites each char in place; the array length stays the same, so a closed password
        // reads as spaces, not as empty.
        Arrays.fill(password, ' ');
    }
}
