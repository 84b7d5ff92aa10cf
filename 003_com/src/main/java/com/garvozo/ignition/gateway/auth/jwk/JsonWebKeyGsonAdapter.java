package com.garvozo.ignition.gateway.auth.jwk;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;

/**
 * A Gson serializer/deserializer adapter for JsonWebKey objects used when parsing a JSON Web Key from a JWKS Json
 * object. The concrete JWK type (RSA, EC, ...) is chosen by the jose4j factory from the parsed parameters.
 */
public class JsonWebKeyGsonAdapter implements JsonDeserializer<JsonWebKey>, JsonSerializer<JsonWebKey> {

    private final JsonWebKey.OutputControlLevel outputControlLevel;

    /**
     * Create the adapter with only public values included when serializing.
     */
    public JsonWebKeyGsonAdapter() {
        this(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
    }

    public JsonWebKeyGsonAdapter(JsonWebKey.OutputControlLevel outputControlLevel) {
        this.outputControlLevel = outputControlLevel;
    }

    @Override
    public JsonWebKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Gson turns the element into a generic map, so numbers, nested objects and arrays come
        // through in Gson's own generic forms before jose4j reads them.
        Map<String, Object> jwkParameters = context.deserialize(json, LinkedHashMap.class);

        try {
            // jose4j picks the key type from the parsed parameters, so an unknown or missing key
            // type fails here, not at the Gson step.
            JsonWebKey jwk = JsonWebKey.Factory.newJwk(jwkParameters);
            return jwk;
        } catch (JoseException e) {
            // The JoseException is wrapped so callers of Gson see one unchecked parse failure
            // type, with the cause kept.
            throw new JsonParseException("Unable to create JWK Object when parsing JSON", e);
        }
    }

    @Override
    public JsonElement serialize(JsonWebKey src, Type typeOfSrc, JsonSerializationContext context) {
        // With the default PUBLIC_ONLY level, private key parameters are left out of the output.
        Map<String, Object> jwkParameters = src.toParams(outputControlLevel);
        return context.serialize(jwkParameters);
    }

}
