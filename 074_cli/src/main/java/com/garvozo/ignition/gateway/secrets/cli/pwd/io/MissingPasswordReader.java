package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.pwd.Password;

/**
 * Reads no password; always fails because the password is missing.
 */
public class MissingPasswordReader implements PasswordReader
{
    /**
     * @throws IllegalArgumentException always, since a password or passphrase is required.
     */
    @Override
    public Password readPassword()
    {
        // Useful where no password source is configured, so the failure surfaces only when a
        // password is actually requested.
        throw new IllegalArgumentException("Password or passphrase is required.");
    }
}
