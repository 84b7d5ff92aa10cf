/*
 * Holds an optional private key request together with a list of CA-signed PEM certificate strings,
 * and converts it to and from JSON through the nested GsonAdapter. Reading tolerates missing keys:
 * an absent privateKey becomes an empty Optional and an absent certificateChain an empty list.
 * Writing omits privateKey when there is none but always writes the chain array, so a written
 * object reads back to the same contents.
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

import javax.annotation.Nullable;

class CaSignedCertificateDetails {
    private final PrivateKeyRequest privateKey;
    private final ImmutableList<String> certificateChain;

    /**
     * privateKey may be null; the chain list is stored as given and getCertificateChain returns
     * that same instance.
     */
    CaSignedCertificateDetails(@Nullable PrivateKeyRequest privateKey, ImmutableList<String> certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    /**
     * Get an optional private key to be used with the set of CA signed certificates.
     */
    Optional<PrivateKeyRequest> getPrivateKey() {
        return Optional.ofNullable(privateKey);
    }

    /**
     * Get a list of the certificates PEM encoded signed by CA.
     */
    ImmutableList<String> getCertificateChain() {
        return certificateChain;
    }

    static class GsonAdapter implements JsonDeserializer<CaSignedCertificateDetails>, JsonSerializer<CaSignedCertificateDetails> {
        static final String PRIVATE_KEY_KEY = "privateKey";
        static final String CERTIFICATE_CHAIN_KEY = "certificateChain";

        @Override
        public CaSignedCertificateDetails deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // has() is checked first so a missing key yields null instead of a failed lookup; the
            // nested object's form is left to the context's PrivateKeyRequest deserializer.
            PrivateKeyRequest privateKey = (jsonObject.has(PRIVATE_KEY_KEY))
                    ? jsonDeserializationContext.deserialize(jsonObject.get(PRIVATE_KEY_KEY), PrivateKeyRequest.class)
                    : null;

            // Array elements are read with getAsString and keep their order, so ["A","B"] becomes
            // a two-element list; a missing key gives an empty list.
            ImmutableList<String> chain = (jsonObject.has(CERTIFICATE_CHAIN_KEY))
                    ? StreamSupport.stream(jsonObject.get(CERTIFICATE_CHAIN_KEY).getAsJsonArray().spliterator(), false)
                    .map(JsonElement::getAsString)
                    .collect(ImmutableList.toImmutableList())
                    : ImmutableList.of();

            return new CaSignedCertificateDetails(privateKey, chain);
        }

        @Override
        public JsonElement serialize(CaSignedCertificateDetails caSignedCertificateDetails, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            // An empty Optional leaves out the privateKey property, which deserialize turns back
            // into a null key.
            caSignedCertificateDetails.getPrivateKey().ifPresent(privateKeyRequest -> {
                jsonObject.add(PRIVATE_KEY_KEY, jsonSerializationContext.serialize(privateKeyRequest, PrivateKeyRequest.class));
            });

            // The three-argument collect calls JsonArray.add(String) for each certificate into a
            // fresh array; addAll only merges partial arrays, which a sequential stream does not
            // create.
            jsonObject.add(CERTIFICATE_CHAIN_KEY, caSignedCertificateDetails.getCertificateChain().stream()
                    .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

            return jsonObject;
        }
    }
}
