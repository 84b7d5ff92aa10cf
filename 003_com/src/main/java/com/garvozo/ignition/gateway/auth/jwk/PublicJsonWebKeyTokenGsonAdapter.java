/*
 * Holds a public JSON Web Key as one JSON string of base64url-encoded JWK JSON, with the parent
 * adapter converting between the JWK object and the key. The decoded text is parsed into a tree
 * before the parent reads it. On output, the parent's tree is printed, encoded without padding and
 * wrapped in a JSON primitive.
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
import org.jose4j.jwk.PublicJsonWebKey;

public class PublicJsonWebKeyTokenGsonAdapter extends PublicJsonWebKeyGsonAdapter {

    public PublicJsonWebKeyTokenGsonAdapter() {
        super();
    }

    public PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel outputControlLevel) {
        super(outputControlLevel);
    }

    @Override
    public PublicJsonWebKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // JWK tokens are base64url-encoded JSON strings
        String encoded = json.getAsString();
        // A non-string element fails in getAsString, and bad base64url text fails here with
        // IllegalArgumentException; neither is wrapped as JsonParseException.
        String decoded = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);

        JsonParser jsonParser = new JsonParser();
        json = jsonParser.parse(decoded);

        return super.deserialize(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(PublicJsonWebKey src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement jsonElement = super.serialize(src, typeOfSrc, context);
        String decoded = jsonElement.toString();
        // Every 3 bytes become 4 characters; without padding a 10-byte text gives 14 characters,
        // not 16.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded.getBytes(StandardCharsets.UTF_8));
        return new JsonPrimitive(encoded);
    }
}
