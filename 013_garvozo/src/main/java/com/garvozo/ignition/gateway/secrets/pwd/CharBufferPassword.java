/*
 * Wraps a caller's CharBuffer as a Password without copying it; close keeps the interface's empty
 * default, so nothing is ever cleared.
 */
package com.garvozo.ignition.gateway.secrets.pwd;

import java.nio.CharBuffer;
import java.util.Objects;

/** Password instance backed by a {@link CharBuffer}. */
public class CharBufferPassword implements Password {

    private final CharBuffer password;

    public CharBufferPassword(CharBuffer password) {
        this.password = Objects.requireNonNull(password, "password cannot be null");
    }

    @Override
    public CharBuffer asCharBuffer() {
        // The read-only view shares the buffer's content but keeps its own position and limit.
        return password.asReadOnlyBuffer();
    }
}
