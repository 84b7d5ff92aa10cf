/*
 * Static helpers for the leased-activation JSON protocol. One builds a Gson instance that can read
 * and write the key, signed envelope, nonce, activation and error message types. The other checks
 * that a parsed object carries the given property names. Each call to newGson builds a fresh
 * instance with the same registrations.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeySetGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ErrorResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceRequest;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;

public final class LeasedActivationGson {

    /**
     * Throwing here also stops reflective instantiation, not just ordinary calls.
     */
    private LeasedActivationGson() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    public static Gson newGson() {
        return new GsonBuilder()
            .registerTypeHierarchyAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
            .registerTypeHierarchyAdapter(PublicJsonWebKey.class, new PublicJsonWebKeyGsonAdapter())
            .registerTypeAdapter(JsonWebKeySet.class, new JsonWebKeySetGsonAdapter())
            .registerTypeAdapter(SignedEnvelope.class, new SignedEnvelope.GsonAdapter())
            .registerTypeAdapter(NonceRequest.class, new NonceRequest.GsonAdapter())
            .registerTypeAdapter(NonceResponse.class, new NonceResponse.GsonAdapter())
            .registerTypeHierarchyAdapter(NonceResponse.Wrapper.class,
                                          new NonceResponse.Wrapper.GsonAdapter())
            .registerTypeAdapter(ActivationRequest.class, new ActivationRequest.GsonAdapter())
            .registerTypeAdapter(ActivationResponse.class, new ActivationResponse.GsonAdapter())
            .registerTypeHierarchyAdapter(ActivationResponse.Wrapper.class,
                                          new ActivationResponse.Wrapper.GsonAdapter())
            .registerTypeAdapter(ActivationResponse.License.class,
                                 new ActivationResponse.License.GsonAdapter())
            .registerTypeAdapter(ActivationResponse.License.Detail.class,
                                 new ActivationResponse.License.Detail.GsonAdapter())
            .registerTypeAdapter(ErrorResponse.class, new ErrorResponse.GsonAdapter())
            .create();
    }

    /**
     * Checks names in the order given and throws JsonParseException for the first one absent. For
     * example, with properties a and b and only a present, the message is Missing 'b' property.
     * Passing no names skips the check, and a property present with a JSON null value passes.
     */
    public static void checkRequiredProperties(JsonObject jsonObject, String... properties) {
        for (String property : properties) {
            if (!jsonObject.has(property)) {
                throw new JsonParseException(String.format("Missing '%s' property", property));
            }
        }
    }

}
