/*
 * Supplies JSON elements by asking a ConsoleInput for one with a fixed prompt, so the same prompt
 * text is shown on every read.
 */
package com.garvozo.ignition.gateway.secrets.cli.io.json;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;

import java.util.Objects;

public class JsonElementConsoleReader implements JsonElementReader {

    private final ConsoleInput consoleInput;
    /**
     * Set once at construction and passed unchanged on each readJsonElement call.
     */
    private final String prompt;

    public JsonElementConsoleReader(ConsoleInput consoleInput, String prompt) {
        this.consoleInput = Objects.requireNonNull(consoleInput, "consoleInput cannot be null");
        this.prompt = Objects.requireNonNull(prompt, "prompt cannot be null");
    }

    @Override
    public JsonElement readJsonElement() {
        return consoleInput.readJsonElement(prompt);
    }

}
