package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.io.IOException;

/**
 * Implementations differ in when input happens: right away, or on first use of the returned
 * Password.
 */
public interface PasswordReader
{

    /**
     * Reads the password from the configured source.
     *
     * @return password
     * @throws IOException if an I/O error occurs reading the password from the configured source.
     */
    Password readPassword() throws IOException;

}
