/*
 * Stores a JSON Web Key as a single JSON string holding the base64url-encoded text of its JWK JSON
 * object, reusing the parent adapter to build the key from that object or turn the key into it.
 * Reading decodes and parses the string before handing the tree up; writing takes the parent's
 * JSON tree, prints it and encodes it.
 */
package com.garvozo.ignition.gateway.auth.jwk;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jose4j.jwk.JsonWebKey;

/**
 * A Gson serializer/deserializer adapter for JsonWebKey objects held as a base64url-encoded JSON string.
 */
public class JsonWebKeyTokenGsonAdapter extends JsonWebKeyGsonAdapter {

    public JsonWebKeyTokenGsonAdapter() {
        super();
    }

    public JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel outputControlLevel) {
        super(outputControlLevel);
    }

    @Override
    public JsonWebKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // JWK tokens are base64url-encoded JSON strings
        String encoded = json.getAsString();
        // The URL decoder accepts input with or without padding, and malformed input throws
        // IllegalArgumentException rather than JsonParseException.
        String decoded = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);

        JsonParser jsonParser = new JsonParser();
        json = jsonParser.parse(decoded);

        return super.deserialize(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(JsonWebKey src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement jsonElement = super.serialize(src, typeOfSrc, context);
        String decoded = jsonElement.toString();
        // Padding is dropped, so a 13-byte JSON text encodes to 18 characters rather than 20.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded.getBytes(StandardCharsets.UTF_8));
        return new JsonPrimitive(encoded);
    }
}
