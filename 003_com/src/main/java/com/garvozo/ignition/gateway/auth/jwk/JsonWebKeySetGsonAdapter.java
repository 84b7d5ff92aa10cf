/*
 * Converts a JSON Web Key Set between its JSON form (an object whose keys member is an array) and
 * a jose4j JsonWebKeySet. Neither direction handles single keys itself: each array element is
 * passed to the Gson context typed as JsonWebKey. A JsonWebKey adapter must therefore be
 * registered with the same Gson instance for both reading and writing.
 */
package com.garvozo.ignition.gateway.auth.jwk;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

/**
 * A Gson serializer/deserializer adapter for JsonWebKeySet objects used when parsing a JSON Web Key Set JSON object.
 * Each entry of the {@literal keys} array is handled as a JsonWebKey by the context.
 */
public class JsonWebKeySetGsonAdapter implements JsonSerializer<JsonWebKeySet>, JsonDeserializer<JsonWebKeySet> {

    @Override
    public JsonWebKeySet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        // The object must hold a keys member that is an array; any other members of the set are
        // not read.
        JsonArray jsonArray = jsonObject.getAsJsonArray("keys");
        List<JsonWebKey> jsonWebKeys = new ArrayList<>();

        for (JsonElement jsonElement : jsonArray) {
            JsonWebKey jwk = context.deserialize(jsonElement, JsonWebKey.class);
            jsonWebKeys.add(jwk);
        }
        return new JsonWebKeySet(jsonWebKeys);
    }

    @Override
    public JsonElement serialize(JsonWebKeySet src, Type typeOfSrc, JsonSerializationContext context) {
        List<JsonWebKey> jsonWebKeys = src.getJsonWebKeys();
        JsonArray jsonArray = new JsonArray();
        for (JsonWebKey jwk : jsonWebKeys) {
            // Declaring JsonWebKey.class makes the context use the adapter registered for the base
            // type rather than look one up for the key's concrete subclass.
            JsonElement jsonElement = context.serialize(jwk, JsonWebKey.class);
            jsonArray.add(jsonElement);
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("keys", jsonArray);
        return jsonObject;
    }
}
