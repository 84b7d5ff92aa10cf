/*
 * Source of JSON elements, returning one element per call.
 */
package com.garvozo.ignition.gateway.secrets.cli.io.json;

import com.garvozo.ignition.common.gson.JsonElement;

public interface JsonElementReader {

    JsonElement readJsonElement();

}
