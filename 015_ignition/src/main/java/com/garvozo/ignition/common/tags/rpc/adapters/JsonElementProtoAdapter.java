/*
 * Serialises JSON element trees for tag RPC using a message in which exactly one kind is set:
 * string, boolean, long, double, object or array. encode handles primitives directly and recurses
 * into object members and array items, and decode mirrors this by checking each kind in order.
 * Numbers are split into long or double depending on whether they have a fractional part. JsonNull
 * and any other unhandled element encode to an empty message, which decodes back to JsonNull.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.protocolbuffers.tags.JsonElementProto.JsonArrayPB;
import com.garvozo.ignition.common.protocolbuffers.tags.JsonElementProto.JsonElementPB;
import com.garvozo.ignition.common.protocolbuffers.tags.JsonElementProto.JsonObjectPB;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.Map;

public class JsonElementProtoAdapter implements TagProto.Adapter<JsonElementPB, JsonElement> {
    @Override
    public JsonElementPB parse(ByteString serialized) throws Exception {
        return JsonElementPB.parseFrom(serialized);
    }

    @Override
    public JsonElementPB encode(JsonElement value, TagProto.EncodeContext context) throws Exception {
        JsonElementPB.Builder builder = JsonElementPB.newBuilder();

        // Primitives are tested for string, then boolean; anything else is treated as a number.
        if (value instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) value;
            if (primitive.isString()) {
                builder.setString(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                builder.setBoolean(primitive.getAsBoolean());
            } else {
                double number = primitive.getAsDouble();
                // For example, 7.0 equals its ceiling and is sent as long 7, while 7.25 is not and
                // stays a double; NaN never equals itself and so goes to the double branch.
                if (number == Math.ceil(number)) {
                    builder.setLong(primitive.getAsLong());
                } else {
                    builder.setDouble(number);
                }
            }
        } else if (value instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) value;
            JsonObjectPB.Builder jsonObjectBuilder = JsonObjectPB.newBuilder();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                // Object members are encoded recursively into the protobuf map under the same
                // keys.
                jsonObjectBuilder.putValues(entry.getKey(), encode(entry.getValue(), context));
            }
            builder.setJsonObject(jsonObjectBuilder);
        } else if (value instanceof JsonArray) {
            JsonArray jsonArray = (JsonArray) value;
            JsonArrayPB.Builder jsonArrayBuilder = JsonArrayPB.newBuilder();
            for (JsonElement element : jsonArray) {
                // Array items are encoded recursively and kept in iteration order as a repeated
                // field.
                jsonArrayBuilder.addElements(encode(element, context));
            }
            builder.setJsonArray(jsonArrayBuilder);
        }

        // When no branch matched, as for JsonNull, the built message has no kind set.
        return builder.build();
    }

    @Override
    public JsonElement decode(JsonElementPB message, TagProto.DecodeContext context) throws Exception {
        // The first kind found present decides the result, so the order of these checks fixes
        // precedence.
        if (message.hasString()) {
            return new JsonPrimitive(message.getString());
        } else if (message.hasBoolean()) {
            return new JsonPrimitive(message.getBoolean());
        } else if (message.hasLong()) {
            return new JsonPrimitive(message.getLong());
        } else if (message.hasDouble()) {
            return new JsonPrimitive(message.getDouble());
        } else if (message.hasJsonObject()) {
            JsonObjectPB pbObject = message.getJsonObject();
            JsonObject jsonObject = new JsonObject();
            for (Map.Entry<String, JsonElementPB> entry : pbObject.getValuesMap().entrySet()) {
                // Each member value is decoded recursively and added to the new object under its
                // key.
                jsonObject.add(entry.getKey(), decode(entry.getValue(), context));
            }
            return jsonObject;
        } else if (message.hasJsonArray()) {
            JsonArrayPB pbArray = message.getJsonArray();
            JsonArray jsonArray = new JsonArray();
            for (JsonElementPB element : pbArray.getElementsList()) {
                jsonArray.add(decode(element, context));
            }
            return jsonArray;
        } else {
            // The empty-message case maps back to the shared JsonNull instance.
            return JsonNull.INSTANCE;
        }
    }
}
