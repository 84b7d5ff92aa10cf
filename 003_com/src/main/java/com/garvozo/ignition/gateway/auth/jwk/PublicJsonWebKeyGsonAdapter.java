/*
 * Converts a jose4j PublicJsonWebKey to and from its JWK JSON object. Deserialization first lets
 * the Gson context turn the element into an ordered map, then has the jose4j public key factory
 * build the key from that map. Serialization goes the other way, exporting the key's parameters
 * through toParams and letting the context write the map.
 */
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
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

public class PublicJsonWebKeyGsonAdapter implements JsonDeserializer<PublicJsonWebKey>, JsonSerializer<PublicJsonWebKey> {

    /**
     * Fixed per instance, this decides which key parameters serialize writes, so the no-argument
     * default keeps private key material out of the output.
     */
    private final JsonWebKey.OutputControlLevel outputControlLevel;

    /**
     * Create the adapter with only public values included when serializing.
     */
    public PublicJsonWebKeyGsonAdapter() {
        this(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
    }

    public PublicJsonWebKeyGsonAdapter(JsonWebKey.OutputControlLevel outputControlLevel) {
        this.outputControlLevel = outputControlLevel;
    }

    @Override
    public PublicJsonWebKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A LinkedHashMap keeps the JSON member order in the parameter map handed to the factory.
        Map<String, Object> jwkParameters = context.deserialize(json, LinkedHashMap.class);

        try {
            PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(jwkParameters);
            return jwk;
        } catch (JoseException e) {
            // Wrapping the JoseException means Gson callers see a parse failure in the exception
            // type Gson itself uses.
            throw new JsonParseException("Unable to create Public JWK Object when parsing JSON", e);
        }
    }

    @Override
    public JsonElement serialize(PublicJsonWebKey src, Type typeOfSrc, JsonSerializationContext context) {
        Map<String, Object> jwkParameters = src.toParams(outputControlLevel);
        return context.serialize(jwkParameters);
    }
}
