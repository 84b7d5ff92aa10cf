/*
 * Stores an AWT Color as one JSON integer and rebuilds it, keeping the alpha channel.
 */
package com.garvozo.ignition.common.rpc.proto.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.awt.Color;
import java.lang.reflect.Type;

public class ColorAdapter implements GsonAdapter<Color> {

    @Override
    public JsonElement serialize(Color color, Type type, JsonSerializationContext context) {
        // getRGB packs alpha, red, green and blue into one int, so opaque red becomes 0xFFFF0000,
        // which is -65536.
        return new JsonPrimitive(color.getRGB());
    }

    @Override
    public Color deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
        throws JsonParseException {
        // The true flag makes the top byte count as alpha instead of forcing full opacity.
        return new Color(jsonElement.getAsInt(), true);
    }
}
