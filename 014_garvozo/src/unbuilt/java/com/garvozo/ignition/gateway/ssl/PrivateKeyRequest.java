/*
 * Holds private key bytes with an optional password and converts them to and from JSON. The key
 * array is cloned on the way in and the way out. In JSON the key is a Base64 string under
 * "privateKey", and "password" appears only when one is set. Deserialize turns a missing password
 * back into null, so a key without a password survives a round trip unchanged.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nullable;

class PrivateKeyRequest {

    private final byte[] privateKey;
    private final String password;

    /**
     * privateKey must not be null, since it is cloned; password may be null, meaning no password.
     */
    PrivateKeyRequest( byte[] privateKey, @Nullable String password ) {
        this.privateKey = privateKey.clone();
        this.password = password;
    }

    byte[] getPrivateKey() {
        // Each call returns a new copy of the key bytes.
        return this.privateKey.clone();
    }

    Optional<String> getPassword() {
        return Optional.ofNullable( password );
    }

    static class GsonAdapter implements JsonDeserializer<PrivateKeyRequest>, JsonSerializer<PrivateKeyRequest> {

        static final String PRIVATE_KEY_KEY = "privateKey";
        static final String PASSWORD_KEY = "password";

        @Override
        public PrivateKeyRequest deserialize( JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext ) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The key is read without a has() check, so it is expected to be present. Invalid
            // Base64 makes the decoder throw IllegalArgumentException.
            byte[] privateKey = Base64.getDecoder().decode( jsonObject.get( PRIVATE_KEY_KEY )
                    .getAsString()
                    .getBytes( StandardCharsets.UTF_8 ) );

            // A missing "password" becomes null, so getPassword returns an empty Optional.
            String password = jsonObject.has( PASSWORD_KEY ) ? jsonObject.get( PASSWORD_KEY ).getAsString() : null;

            return new PrivateKeyRequest( privateKey, password );
        }

        @Override
        public JsonElement serialize( PrivateKeyRequest privateKeyRequest, Type type, JsonSerializationContext jsonSerializationContext ) {
            JsonObject jsonObject = new JsonObject();

            String privateKey = new String( Base64.getEncoder().encode( privateKeyRequest.getPrivateKey() ), StandardCharsets.UTF_8 );
            jsonObject.addProperty( PRIVATE_KEY_KEY, privateKey );

            // Leaving the property out when there is no password keeps absent and null the same
            // after a round trip.
            privateKeyRequest.getPassword()
                    .ifPresent( password -> jsonObject.addProperty( PASSWORD_KEY, password ) );

            return jsonObject;
        }
    }
}
