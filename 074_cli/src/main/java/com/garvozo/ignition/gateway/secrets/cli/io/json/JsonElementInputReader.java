/*
 * Lets an Input act as a JsonElementReader by passing each read straight through to
 * Input.readJsonElement, with no prompt.
 */
package com.garvozo.ignition.gateway.secrets.cli.io.json;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.secrets.cli.io.Input;

import java.util.Objects;

public class JsonElementInputReader implements JsonElementReader {

    private final Input input;

    public JsonElementInputReader(Input input) {
        // A null input fails here instead of on the first read.
        this.input = Objects.requireNonNull(input, "input cannot be null");
    }

    @Override
    public JsonElement readJsonElement() {
        return input.readJsonElement();
    }

}
