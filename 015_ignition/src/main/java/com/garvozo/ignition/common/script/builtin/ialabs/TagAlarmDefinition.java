/*
 * Pairs an alarm name with its array of TagAlarmProperty entries and converts the pair to and from
 * JSON under the keys alarm and TagAlarmProperty. The constructor never leaves the array null, so
 * callers and serialize can iterate it without a check.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TagAlarmDefinition implements Serializable {

    public String alarm;
    public TagAlarmProperty[] alarmProperties;

    public TagAlarmDefinition(String alarm, TagAlarmProperty[] alarmProperties) {
        this.alarm = alarm;
        this.alarmProperties = alarmProperties;
        // A null array becomes an empty one, so an alarm with no properties serializes as an empty
        // JSON array rather than null.
        if (this.alarmProperties == null) {
            this.alarmProperties = new TagAlarmProperty[] {};
        }
    }

    public TagAlarmProperty[] getAlarmProperties() {
        return alarmProperties;
    }

    public static class GsonAdapter implements JsonSerializer<TagAlarmDefinition>,

                                               JsonDeserializer<TagAlarmDefinition> {

        @Override
        public TagAlarmDefinition deserialize(JsonElement jsonElement,
            Type type,
            JsonDeserializationContext ctx) throws JsonParseException {
            final JsonObject object = jsonElement.getAsJsonObject();
            final String alarm = object.get("alarm").getAsString();
            final JsonArray tagAlarmProperties =
                object.get("TagAlarmProperty").getAsJsonArray();

            final List<TagAlarmProperty> alarmPropertyList = new ArrayList<>();

            // Each entry is built directly rather than through TagAlarmProperty's adapter, so
            // value keeps the raw JsonElement of the entry's value key, or null if that key is
            // absent.
            tagAlarmProperties.forEach(alarmProp -> alarmPropertyList.add(new TagAlarmProperty(alarmProp.getAsJsonObject()
                .get("property")
                .getAsString(),
                alarmProp.getAsJsonObject().get("type").getAsString(),
                alarmProp.getAsJsonObject().get("value"))));

            final TagAlarmProperty[] value =
                alarmPropertyList.toArray(TagAlarmProperty[]::new);

            return new TagAlarmDefinition(alarm, value);
        }

        @Override
        public JsonElement serialize(TagAlarmDefinition tagAlarmDefinition,
            Type type,
            JsonSerializationContext ctx) {

            final JsonObject object = new JsonObject();

            object.addProperty("alarm", tagAlarmDefinition.alarm);
            // The array is handed to the context, which serializes each element as it is
            // configured to.
            object.add("TagAlarmProperty",
                ctx.serialize(tagAlarmDefinition.getAlarmProperties()));

            return object;
        }
    }
}
