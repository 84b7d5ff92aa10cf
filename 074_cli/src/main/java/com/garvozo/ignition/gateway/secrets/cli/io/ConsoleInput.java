package com.garvozo.ignition.gateway.secrets.cli.io;

import com.garvozo.ignition.common.gson.JsonElement;

import java.io.Console;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Interactive input from the console: passwords are read without echo, JSON values after a prompt.
 */
public class ConsoleInput {

    private final Console console;

    /**
     * JSON values are parsed from the console's reader, so that a value may span several lines.
     */
    private final ReaderInput input;

    public ConsoleInput(Console console) {
        this.console = Objects.requireNonNull(console, "console cannot be null");
        // The console's reader is wrapped once, so every JSON value is read through the same
        // ReaderInput.
        this.input = new ReaderInput(console.reader());
    }

    /**
     * Shows the prompt and reads a password with echoing disabled.
     *
     * @throws NoSuchElementException if the console input has ended.
     */
    public char[] readPassword(String prompt) {
        // The "%s" format stops a '%' in the prompt from being read as a format specifier.
        char[] password = console.readPassword("%s", prompt);
        // Console.readPassword gives null at end of input rather than throwing.
        if (password == null) {
            throw new NoSuchElementException("End of console input reached before a password was read");
        }
        return password;
    }

    /**
     * Shows the prompt and reads the next JSON value.
     */
    public JsonElement readJsonElement(String prompt) {
        console.printf("%s", prompt);
        // Flushing makes the prompt visible before the read blocks.
        console.flush();
        return input.readJsonElement();
    }
}
