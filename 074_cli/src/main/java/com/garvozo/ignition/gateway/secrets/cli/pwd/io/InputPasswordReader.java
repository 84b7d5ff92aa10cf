package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.cli.io.Input;
import com.garvozo.ignition.gateway.secrets.pwd.CharArrayPassword;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Reads the password from an Input.<br>
 * Intended to be used to read in a password from stdin.
 */
public class InputPasswordReader implements PasswordReader
{
    private final Input input;

    public InputPasswordReader(
        Input input
    )
    {
        // Input must be non-null; reading is deferred until readPassword().
        this.input = Objects.requireNonNull(input, "input cannot be null");
    }

    @Override
    public CharArrayPassword readPassword() throws IOException
    {

        // Whatever input.readPassword() returns is used as is; if it throws, the exception
        // propagates and nothing is cleared here.
        char[] password = input.readPassword();
        try {
            return new CharArrayPassword(password);
        }
        finally {
            // This clears the array after the constructor returns, so CharArrayPassword has to
            // hold its own copy.
            Arrays.fill(password, ' ');
        }
    }

}
