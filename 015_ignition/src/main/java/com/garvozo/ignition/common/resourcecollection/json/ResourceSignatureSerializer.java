/*
 * Converts a ResourceSignature to a JSON object holding its resource id and its signature bytes as
 * Base64 text, and back again. The id is delegated to the Gson context, so its keys come from
 * whichever ResourceId adapter is registered, such as the project form in ProjectEncoder.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;

import java.lang.reflect.Type;

public final class ResourceSignatureSerializer implements JsonSerializer<ResourceSignature>,
    JsonDeserializer<ResourceSignature> {

    @Override
    public JsonElement serialize(ResourceSignature src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject obj = new JsonObject();
        obj.add("resourceId", context.serialize(src.resourceId()));
        // The bytes are Base64-encoded so binary data can travel as a JSON string; deserialize
        // reverses this with Base64.decode.
        obj.addProperty("signature", Base64.encodeBytes(src.signature().getBytes()));
        return obj;
    }

    @Override
    public ResourceSignature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {

        final JsonObject object = json.getAsJsonObject();
        // The id is parsed by the same registered adapter that wrote it, so both sides must use
        // one encoder configuration.
        final ResourceId resourceId = context.deserialize(object.get("resourceId"), ResourceId.class);
        final byte[] signature = Base64.decode(object.get("signature").getAsString());
        return new ResourceSignature(resourceId, ImmutableBytes.copyOf(signature));
    }
}
