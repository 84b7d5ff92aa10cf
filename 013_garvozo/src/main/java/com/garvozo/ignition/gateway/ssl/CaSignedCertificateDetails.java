/*
 * Holds the parts of a CA-signed certificate: an optional private-key request and a list of
 * strings for the certificate chain. It also has an adapter that converts it to and from a JSON
 * object. The adapter reads both keys as optional. It writes the private key only when present but
 * always writes the chain, so an absent chain and an empty one both read back as an empty list.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

class CaSignedCertificateDetails {
    /**
     * May be null; callers see it only through getPrivateKey as an Optional.
     */
    private final PrivateKeyRequest privateKey;
    private final ImmutableList<String> certificateChain;

    CaSignedCertificateDetails(@Nullable PrivateKeyRequest privateKey, ImmutableList<String> certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    Optional<PrivateKeyRequest> getPrivateKey() {
        return Optional.ofNullable(privateKey);
    }

    ImmutableList<String> getCertificateChain() {
        return certificateChain;
    }

    static class GsonAdapter implements JsonDeserializer<CaSignedCertificateDetails>,
            JsonSerializer<CaSignedCertificateDetails> {
        static final String PRIVATE_KEY_KEY = "privateKey";
        static final String CERTIFICATE_CHAIN_KEY = "certificateChain";

        @Override
        public CaSignedCertificateDetails deserialize(JsonElement jsonElement, Type type,
                JsonDeserializationContext jsonDeserializationContext) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            // A missing privateKey key yields null, which the constructor accepts.
            final PrivateKeyRequest privateKey = jsonObject.has(PRIVATE_KEY_KEY)
                    ? jsonDeserializationContext.deserialize(jsonObject.get(PRIVATE_KEY_KEY),
                    PrivateKeyRequest.class) : null;

            // Each chain element is read with getAsString, in array order; a missing key gives an
            // empty list instead of null.
            final ImmutableList<String> certificateChain = jsonObject.has(CERTIFICATE_CHAIN_KEY)
                    ? StreamSupport.stream(jsonObject.get(CERTIFICATE_CHAIN_KEY).getAsJsonArray()
                    .spliterator(), false)
                    .map(JsonElement::getAsString)
                    .collect(ImmutableList.toImmutableList())
                    : ImmutableList.of();

            return new CaSignedCertificateDetails(privateKey, certificateChain);
        }

        @Override
        public JsonElement serialize(CaSignedCertificateDetails caSignedCertificateDetails,
                Type type, JsonSerializationContext jsonSerializationContext) {
            final JsonObject jsonObject = new JsonObject();

            // An absent private key is left out of the object rather than written as null.
            caSignedCertificateDetails.getPrivateKey().ifPresent(privateKeyRequest
                    -> jsonObject.add(PRIVATE_KEY_KEY, jsonSerializationContext.serialize(privateKeyRequest,
                    PrivateKeyRequest.class)
            ));

            // Written even when empty, as an array of JSON strings in list order; the third
            // collect argument merges partial arrays and is used only by parallel streams.
            jsonObject.add(
                    CERTIFICATE_CHAIN_KEY,
                    caSignedCertificateDetails.getCertificateChain()
                            .stream()
                            .collect(
                                    JsonArray::new,
                                    JsonArray::add,
                                    JsonArray::addAll
                            )
            );

            return jsonObject;
        }
    }
}
