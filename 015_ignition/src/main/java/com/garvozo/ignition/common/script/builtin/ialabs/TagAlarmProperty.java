/*
 * Holds one alarm property as a name, a type string and an untyped value, with a GsonAdapter that
 * maps it to a JSON object with the keys property, type and value.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

public class TagAlarmProperty implements Serializable {

    public String property;
    public String type;
    /**
     * Typed as Object, so the value can be anything the serialization context can write; after a
     * round trip its Java type is whatever the context picks when reading into Object.
     */
    public Object value;

    public TagAlarmProperty(String property, String type, Object value) {
        this.property = property;
        this.type = type;
        this.value = value;
    }

    public static class GsonAdapter implements JsonSerializer<TagAlarmProperty>,

                                               JsonDeserializer<TagAlarmProperty> {

        @Override
        public TagAlarmProperty deserialize(JsonElement jsonElement,
            Type type,
            JsonDeserializationContext ctx) throws JsonParseException {
            final JsonObject object = jsonElement.getAsJsonObject();

            final String property = object.get("property").getAsString();
            final String alarmPropType = object.get("type").getAsString();
            // Deserializing into Object.class leaves the choice of Java type to the context, so a
            // value may not come back as the same class it was written from.
            final Object value =
                ctx.deserialize(object.get("value"), Object.class);

            return new TagAlarmProperty(property, alarmPropType, value);
        }

        @Override
        public JsonElement serialize(TagAlarmProperty tagAlarmProperty,
            Type type,
            JsonSerializationContext ctx) {
            final JsonObject object = new JsonObject();

            object.addProperty("property", tagAlarmProperty.property);
            object.addProperty("type", tagAlarmProperty.type);
            object.add("value", ctx.serialize(tagAlarmProperty.value));

            return object;
        }

    }
}
