/*
 * Converts a BasicQualifiedValue to and from a JSON object with value, quality, diagnosticsMessage
 * and timestamp members. serialize writes each member only when its source is non-null, and
 * deserialize reads them back into a new BasicQualifiedValue.
 */
package com.garvozo.ignition.common.rpc.proto.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.ObjectSerializers;

import java.lang.reflect.Type;
import java.util.Date;

public class BasicQualifiedValueGsonAdapter implements GsonAdapter<BasicQualifiedValue> {

    @Override
    public JsonElement serialize(BasicQualifiedValue qualifiedValue, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        // The value is first encoded by ObjectSerializers.UNSAFE_OBJECT, and the result is
        // serialized through the context; deserialize reverses this by reading a byte array and
        // decoding it.
        setIfNotNull(qualifiedValue.getValue(), val ->
            jsonObject.add("value", context.serialize(ObjectSerializers.UNSAFE_OBJECT.encode(val)))
        );

        setIfNotNull(qualifiedValue.getQuality(), qual -> {
            jsonObject.addProperty("quality", qual.getCode());
            // The diagnostic message is written only inside the quality branch, so it never
            // appears without a quality code.
            setIfNotNull(qual.getDiagnosticMessage(), msg -> jsonObject.addProperty("diagnosticsMessage", msg));
        });

        // The timestamp is stored as the long that the context produces for the Date, and it is
        // read back through the context as a Date.
        setIfNotNull(qualifiedValue.getTimestamp(), ts ->
            jsonObject.addProperty("timestamp", context.serialize(ts).getAsLong())
        );

        return jsonObject;
    }

    @Override
    public BasicQualifiedValue deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
        throws JsonParseException {

        JsonObject jsonObject = jsonElement.getAsJsonObject();

        Object value = null;
        if (jsonObject.has("value")) {
            value = ObjectSerializers.UNSAFE_OBJECT.decode(
                context.deserialize(jsonObject.get("value"), byte[].class)
            );
        }

        String diagnosticsMessage = null;
        // The pattern match accepts only a string primitive; a missing member, a JSON null, a
        // number or an object leaves the message null.
        if (jsonObject.get("diagnosticsMessage") instanceof JsonPrimitive msgPrimitive && msgPrimitive.isString()) {
            diagnosticsMessage = msgPrimitive.getAsString();
        }

        QualityCode quality = new QualityCode(
            jsonObject.get("quality").getAsInt(), diagnosticsMessage
        );

        Date date = context.deserialize(jsonObject.get("timestamp"), Date.class);

        return new BasicQualifiedValue(value, quality, date);
    }
}
