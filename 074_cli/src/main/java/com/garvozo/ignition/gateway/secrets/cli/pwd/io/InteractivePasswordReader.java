package com.garvozo.ignition.gateway.secrets.cli.pwd.io;

import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.cli.pwd.InteractivePassword;

import java.util.Objects;

/**
 * Reads the password interactively with a console prompt.
 */
public class InteractivePasswordReader implements PasswordReader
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
     * A null verifyPrompt means no confirmation is asked for.
     */
    public InteractivePasswordReader(ConsoleInput consoleInput, String prompt, String verifyPrompt)
    {
        this.consoleInput = Objects.requireNonNull(consoleInput, "consoleInput cannot be null");
        this.prompt = Objects.requireNonNull(prompt, "prompt cannot be null");
        this.verifyPrompt = verifyPrompt;
    }

    /**
     * Nothing is read here; prompting happens on the first asCharBuffer() call of the returned
     * object, and the caller must close it.
     */
    @Override
    public InteractivePassword readPassword()
    {
        return new InteractivePassword(consoleInput, prompt, verifyPrompt);
    }

}
