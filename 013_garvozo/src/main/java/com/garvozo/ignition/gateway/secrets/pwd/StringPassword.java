package com.garvozo.ignition.gateway.secrets.pwd;

import java.nio.CharBuffer;
import java.util.Objects;

/**
 * Password instance backed by a {@link String} stored in heap memory.
 *
 * <p>
 * <strong>Note:</strong> it would be more secure to use a different password implementation
 * that clears the <code>char</code> array when the password is no longer needed, as there
 * is no way to clear the {@link String} from memory.
 * </p>
 */
public class StringPassword implements Password {

    /**
     * close() keeps the interface no-op default, so this value stays in memory until garbage
     * collected.
     */
    private final String password;

    public StringPassword(String password) {
        this.password = Objects.requireNonNull(password, "password cannot be null");
    }

    @Override
    public CharBuffer asCharBuffer() {
        // The buffer wraps a String and is read-only, so callers cannot change the password
        // through it.
        return CharBuffer.wrap(password);
    }
}
