/*
 * Carries an optional private key request together with raw certificate chain bytes, plus a JSON
 * adapter for both directions. The chain bytes are cloned on the way in and on the way out, so no
 * caller shares the internal array. In JSON the chain is a Base64 string under "certificateChain".
 * The key, when present, is delegated to the context's PrivateKeyRequest handling under
 * "privateKey".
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

class PrivateKeyAndCertificateChainRequest {

    private final PrivateKeyRequest privateKey;
    private final byte[] certificateChain;

    /**
     * privateKey may be null, meaning no key is supplied. certificateChain must not be null,
     * because clone is called on it.
     */
    PrivateKeyAndCertificateChainRequest( @Nullable PrivateKeyRequest privateKey, byte[] certificateChain ) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain.clone();
    }

    Optional<PrivateKeyRequest> getPrivateKey() {
        return Optional.ofNullable( privateKey );
    }

    byte[] getCertificateChain() {
        // Returns a fresh copy on each call, so changing the result leaves this request unchanged.
        return this.certificateChain.clone();
    }

    static class GsonAdapter implements JsonDeserializer<PrivateKeyAndCertificateChainRequest>,
            JsonSerializer<PrivateKeyAndCertificateChainRequest> {

        static final String PRIVATE_KEY_KEY = "privateKey";
        static final String CERTIFICATE_CHAIN_KEY = "certificateChain";

        @Override
        public PrivateKeyAndCertificateChainRequest deserialize( JsonElement jsonElement, Type type, JsonDeserializationContext context ) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            PrivateKeyRequest privateKey;

            // A missing "privateKey" becomes null and then an empty Optional, matching serialize,
            // which omits the key when it is absent.
            if( jsonObject.has( PRIVATE_KEY_KEY ) ) {
                privateKey = context.deserialize( jsonObject.get( PRIVATE_KEY_KEY ), PrivateKeyRequest.class );
            }
            else {
                privateKey = null;
            }

            // Unlike the key, the chain is read without a has() check, so it is expected to be
            // present. java.util.Base64 throws IllegalArgumentException for text that is not valid
            // Base64.
            byte[] certificateChain = Base64.getDecoder().decode( jsonObject.get( CERTIFICATE_CHAIN_KEY )
                    .getAsString()
                    .getBytes( StandardCharsets.UTF_8 ) );

            return new PrivateKeyAndCertificateChainRequest( privateKey, certificateChain );
        }

        @Override
        public JsonElement serialize( PrivateKeyAndCertificateChainRequest privateKeyAndCertificateChainRequest, Type type, JsonSerializationContext jsonSerializationContext ) {
            JsonObject jsonObject = new JsonObject();

            privateKeyAndCertificateChainRequest.getPrivateKey()
                    .ifPresent( privateKeyRequest -> jsonObject.add(
                            PRIVATE_KEY_KEY,
                            jsonSerializationContext.serialize( privateKeyRequest, PrivateKeyRequest.class ) ) );

            // Uses standard Base64 with padding; for example, the bytes 1, 2, 3 become "AQID".
            String certificateChain = new String( Base64.getEncoder().encode( privateKeyAndCertificateChainRequest.getCertificateChain() ), StandardCharsets.UTF_8 );
            jsonObject.addProperty( CERTIFICATE_CHAIN_KEY, certificateChain );

            return jsonObject;
        }
    }
}
