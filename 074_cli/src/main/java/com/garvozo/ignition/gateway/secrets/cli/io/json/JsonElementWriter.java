/*
 * Sink that accepts JSON elements one at a time.
 */
package com.garvozo.ignition.gateway.secrets.cli.io.json;

import com.garvozo.ignition.common.gson.JsonElement;

public interface JsonElementWriter {

    void writeJsonElement(JsonElement jsonElement);

}
