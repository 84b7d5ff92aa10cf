package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.util.Objects;
import java.util.Optional;

/**
 * Reads the password from the named environment variable.
 */
public class EnvironmentVariablePasswordReader implements PasswordReader
{
    private final String key;

    /**
     * key is the environment variable name, not the password itself.
     */
    public EnvironmentVariablePasswordReader(String key)
    {
        this.key = Objects.requireNonNull(key, "key cannot be null");
    }

    /**
     * Reads the password from the named environment variable.
     * <p>
     * Important security note: Use the following to set the environment variable without requiring the user
     * to give the password in plaintext on the command line or elsewhere persisted:
     * {@code read -s -p "Enter encryption passphrase: " ignition_key_pwd; export ignition_key_pwd; echo}
     *
     * @throws IllegalArgumentException if the environment variable is not set.
     */
    @Override
    public Password readPassword()
    {
        // Unlike DefaultPasswordReader there is no fallback; an empty result is treated as a usage
        // error.
        Optional<Password> optPassword = KeyManagementUtils.readPasswordFromEnvironment(key);
        if (optPassword.isEmpty()) {
            // The message shows the variable name only, never its value.
            throw new IllegalArgumentException(String.format("Environment variable '%s' is not set.", key));
        }

        return optPassword.get();
    }

}
