package com.garvozo.ignition.gateway.secrets.cli.pwd;

import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * A password entered interactively from the console. <strong>It is the caller's responsibility to close the Password
 * after it is no longer needed to remove the password from memory!</strong>
 *
 * @see #close()
 */
public class InteractivePassword implements Password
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
     * Null until the first asCharBuffer() call reads it; after close() it keeps its length but
     * holds only spaces.
     */
    private char[] password;

    /**
     * A null verifyPrompt skips confirmation; consoleInput and prompt must be non-null.
     */
    public InteractivePassword(ConsoleInput consoleInput, String prompt, String verifyPrompt)
    {
        this.consoleInput = Objects.requireNonNull(consoleInput, "consoleInput cannot be null");
        this.prompt = Objects.requireNonNull(prompt, "prompt cannot be null");
        this.verifyPrompt = verifyPrompt;
    }

    /**
     * {@inheritDoc}
     * <p>
     * <strong>It is the caller's responsibility to close the Password after it is no longer needed to remove the
     * password from memory!</strong>
     */
    @Override
    public CharBuffer asCharBuffer()
    {
        // The console is prompted only once per instance; later calls wrap the same array without
        // prompting again, even after close().
        if (password == null) {
            char[] promptedPassword = consoleInput.readPassword(prompt);
            if (verifyPrompt != null) {
                char[] verifyPromptedPassword = consoleInput.readPassword(verifyPrompt);
                try {
                    // On mismatch the exception leaves password null, so promptedPassword is never
                    // stored or cleared here, and the next call prompts again.
                    if (!Arrays.equals(promptedPassword, verifyPromptedPassword)) {
                        throw new IllegalArgumentException("Passwords do not match.");
                    }
                }
                finally {
                    // Overwrite all values in verifyPromptedPassword with spaces, even if equals() failed
                    Arrays.fill(verifyPromptedPassword, ' ');
                }
            }

            // The array is kept, not copied, so every buffer returned shares it and close() clears
            // what each of them sees.
            password = promptedPassword;
        }

        // It is safe to share a wrapped buffer for password because intermediates are not kept after this method,
        // and close() will overwrite it with spaces.
        return CharBuffer.wrap(password);
    }

    /**
     * Overwrites the password in memory as soon as the caller is finished with it.
     */
    @Override
    public void close()
    {
        // Calling close() before any read, or more than once, does nothing harmful.
        if (password != null) {
            Arrays.fill(password, ' ');
        }
    }

}
