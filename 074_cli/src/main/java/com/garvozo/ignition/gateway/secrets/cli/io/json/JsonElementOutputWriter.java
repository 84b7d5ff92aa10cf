/*
 * Lets an Output act as a JsonElementWriter by forwarding each element unchanged to
 * Output.writeJsonElement.
 */
package com.garvozo.ignition.gateway.secrets.cli.io.json;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.secrets.cli.io.Output;

import java.util.Objects;

public class JsonElementOutputWriter implements JsonElementWriter {

    private final Output output;

    public JsonElementOutputWriter(Output output) {
        // A null output fails here instead of on the first write.
        this.output = Objects.requireNonNull(output, "output cannot be null");
    }

    @Override
    public void writeJsonElement(JsonElement jsonElement) {
        output.writeJsonElement(jsonElement);
    }

}
