/*
 * Writes a NamedValue as a JSON object holding its localized name and its value, the value being
 * handed to the Gson context so registered serializers handle its type.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class NamedValueSerializer implements JsonSerializer<NamedValue> {

    @Override
    public JsonElement serialize(NamedValue value, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        value.getNameKey();
        // The display name, not the name key, is what the client receives.
        obj.addProperty("name", value.getLocalizedName());
        obj.add("value", context.serialize(value.getValue()));
        return obj;
    }
}
