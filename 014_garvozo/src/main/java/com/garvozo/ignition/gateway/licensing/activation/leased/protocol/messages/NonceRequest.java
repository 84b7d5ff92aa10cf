/*
 * Holds one client nonce as an immutable message and maps it to and from a JSON object with a
 * single "clientNonce" property through the nested adapter. Equality, hashing and the string form
 * all come from that one field, so two requests with equal nonces compare equal, and so do two
 * with null nonces.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

@SuppressWarnings({"CanBeFinal", "unused"})
public class NonceRequest {

    // May be null, for example when the deserialized JSON lacks the property; nothing in this
    // class rejects a null.
    private final String clientNonce;

    public NonceRequest(String clientNonce) {
        this.clientNonce = clientNonce;
    }

    public String getClientNonce() {
        return clientNonce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used rather than instanceof, so an instance of a subclass never equals a
        // plain NonceRequest.
        if (o == null || getClass() != o.getClass()) return false;
        NonceRequest that = (NonceRequest) o;
        return Objects.equals(clientNonce, that.clientNonce);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientNonce);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("clientNonce", clientNonce)
            .toString();
    }

    public static class GsonAdapter implements JsonSerializer<NonceRequest>, JsonDeserializer<NonceRequest> {

        private static final String CLIENT_NONCE = "clientNonce";

        @Override
        public NonceRequest deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {

            JsonObject jsonObject = json.getAsJsonObject();
            // The required-property check runs before any field is read; the has() test below
            // still turns an absent property into a null nonce instead of calling get() on it.
            LeasedActivationGson.checkRequiredProperties(jsonObject, CLIENT_NONCE);

            String clientNonce = jsonObject.has(CLIENT_NONCE) ?
                jsonObject.get(CLIENT_NONCE).getAsString() :
                null;

            return new NonceRequest(clientNonce);
        }

        @Override
        public JsonElement serialize(
            NonceRequest src,
            Type typeOfSrc,
            JsonSerializationContext context) {

            String clientNonce = src.getClientNonce();

            JsonObject jsonObject = new JsonObject();
            // Writes the same key the deserializer reads, so serializing and then deserializing
            // gives back an equal request.
            jsonObject.addProperty(CLIENT_NONCE, clientNonce);

            return jsonObject;
        }
    }
}
