/*
 * Contract for writing one JSON element per call to some destination.
 */
package com.garvozo.ignition.gateway.secrets.cli.io;

import com.garvozo.ignition.common.gson.JsonElement;

public interface Output {

    void writeJsonElement(JsonElement jsonElement);

}
