package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.pwd.CharArrayPassword;

import java.util.Arrays;
import java.util.Objects;

/**
 * Interactively prompts for a password using ConsoleInput.
 */
public class ConsoleInputPasswordReader implements PasswordReader
{
    /**
     * Prompts for a password.
     */
    private final ConsoleInput consoleInput;

    /**
     * The prompt to use.
     *
     * @see ConsoleInput#readPassword(String)
     */
    private final String prompt;

    /**
     * Optional prompt to use for verifying a new password.
     *
     * @see ConsoleInput#readPassword(String)
     */
    private final String verifyPrompt;

    /**
     * A null verifyPrompt skips the confirmation prompt; consoleInput and prompt must be non-null.
     */
    public ConsoleInputPasswordReader(
        ConsoleInput consoleInput,
        String prompt,
        String verifyPrompt
    )
    {
        this.consoleInput = Objects.requireNonNull(consoleInput, "consoleInput cannot be null");
        this.prompt = Objects.requireNonNull(prompt, "prompt cannot be null");
        this.verifyPrompt = verifyPrompt;
    }

    @Override
    public CharArrayPassword readPassword()
    {
        // Unlike InteractivePassword, this reads the console right away on every call, not lazily.
        char[] password = consoleInput.readPassword(prompt);
        try {
            if (verifyPrompt != null) {
                char[] verifyPassword = consoleInput.readPassword(verifyPrompt);
                try {
                    if (!Arrays.equals(password, verifyPassword)) {
                        throw new IllegalArgumentException("Passwords do not match.");
                    }
                }
                finally {
                    // Overwrite all values in verifyPassword with spaces, even if equals() failed
                    Arrays.fill(verifyPassword, ' ');
                }
            }

            // The outer finally clears password after this constructor returns, so
            // CharArrayPassword must not keep this array by reference or it would hold only
            // spaces.
            return new CharArrayPassword(password);
        }
        finally {
            // Runs on success, on mismatch and on any other exception, so the first entry never
            // stays in memory here.
            Arrays.fill(password, ' ');
        }
    }

}
