/*
 * Writes a named value as JSON with its localized name and its value serialized through the
 * context.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class NamedValueSerializer implements JsonSerializer<NamedValue> {

    @Override
    public JsonElement serialize(NamedValue src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", src.getLocalizedName());
        // Going through the context lets the value use whatever serializer is registered for its
        // type.
        obj.add("value", context.serialize(src.getValue()));
        return obj;
    }
}
