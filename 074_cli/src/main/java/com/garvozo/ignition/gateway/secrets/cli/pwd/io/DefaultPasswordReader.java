package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Reads passwords using a PasswordReader. Will first attempt to read the password from an environment variable, and
 * will use the fallback reader to read the password if the environment variable is not set.
 */
public class DefaultPasswordReader implements PasswordReader
{
    private final PasswordReader passwordReader;
    private final String envKey;

    /**
     * envKey names the environment variable and is checked before passwordReader; both must be
     * non-null.
     */
    public DefaultPasswordReader(PasswordReader passwordReader, String envKey)
    {
        this.passwordReader = Objects.requireNonNull(passwordReader, "passwordReader cannot be null");
        this.envKey = Objects.requireNonNull(envKey, "envKey cannot be null");
    }

    /**
     * Reads the password first from an environment variable, then falls back to the default method if it is not set.
     * <p>
     * Important security note: Use the following to set the environment variable without requiring the user
     * to give the password in plaintext on the command line or elsewhere persisted:
     * {@code read -s -p "Enter encryption passphrase: " ignition_key_pwd; export ignition_key_pwd; echo}
     */
    @Override
    public Password readPassword() throws IOException
    {
        // The environment takes precedence: when the variable is present, passwordReader is never
        // called and no prompt or stdin read happens.
        Optional<Password> optPassword = KeyManagementUtils.readPasswordFromEnvironment(envKey);
        if (optPassword.isPresent()) {
            return optPassword.get();
        }

        // Fall back to default otherwise
        return passwordReader.readPassword();
    }

}
