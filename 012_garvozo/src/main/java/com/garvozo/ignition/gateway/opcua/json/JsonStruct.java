/*
 * Pairs an OPC UA data type with its JSON object value, and getJson returns the stored JSON
 * narrowed to a JsonObject.
 */
package com.garvozo.ignition.gateway.opcua.json;

import com.garvozo.ignition.common.gson.JsonObject;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;

public final class JsonStruct extends JsonType {

    public JsonStruct(DataType dataType, JsonObject json) {
        super(dataType, json);
    }

    @Override
    public JsonObject getJson() {
        return super.getJson().getAsJsonObject();
    }

}
