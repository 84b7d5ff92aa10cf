/*
 * Converts a UUID to its standard string form and back; "123e4567-e89b-12d3-a456-426614174000" is
 * written and read unchanged.
 */
package com.garvozo.ignition.common.rpc.proto.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * Writes a UUID as its standard string form and reads it back from that string.
 */
public class UuidGsonAdapter implements GsonAdapter<UUID> {

    @Override
    public JsonElement serialize(UUID uuid, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(uuid.toString());
    }

    @Override
    public UUID deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
        throws JsonParseException {
        // UUID.fromString throws IllegalArgumentException for malformed text; that exception, like
        // any other RuntimeException here, is rethrown as JsonParseException naming the element.
        try {
            return UUID.fromString(jsonElement.getAsString());
        } catch (RuntimeException e) {
            throw new JsonParseException("Unable to parse UUID from " + jsonElement, e);
        }
    }
}
