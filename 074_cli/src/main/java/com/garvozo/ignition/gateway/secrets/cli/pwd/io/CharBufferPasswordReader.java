/*
 * Supplies a password already held in a CharBuffer, wrapping that same buffer in a new
 * CharBufferPassword on each readPassword call, with no prompting.
 */
package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.pwd.CharBufferPassword;

import java.nio.CharBuffer;
import java.util.Objects;

/**
 * Reads the password from a CharBuffer.
 */
public class CharBufferPasswordReader implements PasswordReader
{
    private final CharBuffer password;

    public CharBufferPasswordReader(CharBuffer password)
    {
        // Rejecting null here keeps readPassword from ever wrapping a null buffer.
        this.password = Objects.requireNonNull(password, "password cannot be null");
    }

    @Override
    public CharBufferPassword readPassword()
    {
        return new CharBufferPassword(password);
    }
}
