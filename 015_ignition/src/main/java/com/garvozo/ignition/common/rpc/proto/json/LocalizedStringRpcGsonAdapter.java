/*
 * Writes a LocalizedString to JSON as a bare string holding its default value, and reads a JSON
 * string back as a raw LocalizedString.
 */
package com.garvozo.ignition.common.rpc.proto.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.lang.reflect.Type;

public class LocalizedStringRpcGsonAdapter
    implements JsonSerializer<LocalizedString>, JsonDeserializer<LocalizedString> {

    @Override
    public JsonElement serialize(LocalizedString localizedString, Type type, JsonSerializationContext context) {
        // Only getDefaultVal is written, so a round trip yields createRaw of that default text
        // rather than an equal copy of the source object.
        return new JsonPrimitive(localizedString.getDefaultVal());
    }

    @Override
    public LocalizedString deserialize(JsonElement element, Type type, JsonDeserializationContext context)
        throws JsonParseException {

        return LocalizedString.createRaw(element.getAsString());
    }

}
