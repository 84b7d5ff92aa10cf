/*
 * Holds the outcome of checking a certificate chain: whether it is valid, whether it is complete,
 * an optional message and the certificates. A valid result is built with the complete flag and no
 * message. An invalid result is built with a message and always has complete set to false. The
 * nested GsonAdapter writes these fields to JSON and reads them back, choosing the constructor
 * from the "valid" flag. Certificates are handed to whatever X509Certificate handling the JSON
 * context provides.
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
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.stream.StreamSupport;

class ParseAndValidateCertificateChainResult {

    private final boolean valid;
    /**
     * Can only be true on a valid result; the invalid constructor forces it to false.
     */
    private final boolean complete;
    /**
     * Null for every valid result; getMessage exposes this as an empty Optional.
     */
    private final String message;
    private final ImmutableList<X509Certificate> certificates;

    ParseAndValidateCertificateChainResult( boolean complete, ImmutableList<X509Certificate> certificates ) {
        valid = true;
        this.complete = complete;
        message = null;
        this.certificates = certificates;
    }

    /**
     * The message may be null here, in which case getMessage is empty.
     */
    ParseAndValidateCertificateChainResult( String message, ImmutableList<X509Certificate> certificates ) {
        valid = false;
        complete = false;
        this.message = message;
        this.certificates = certificates;
    }

    boolean isValid() {
        return valid;
    }

    boolean isComplete() {
        return complete;
    }

    Optional<String> getMessage() {
        return Optional.ofNullable( message );
    }

    ImmutableList<X509Certificate> getCertificates() {
        return certificates;
    }

    ///
    /// JSON
    ///

    static class GsonAdapter implements JsonDeserializer<ParseAndValidateCertificateChainResult>,
            JsonSerializer<ParseAndValidateCertificateChainResult> {

        static final String VALID_KEY = "valid";
        static final String COMPLETE_KEY = "complete";
        static final String MESSAGE_KEY = "message";
        static final String CERTIFICATES_KEY = "certificates";

        @Override
        public ParseAndValidateCertificateChainResult deserialize( JsonElement jsonElement, Type type, JsonDeserializationContext context ) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Missing keys read as false, so an object without "valid" becomes an invalid result.
            boolean valid = jsonObject.has( VALID_KEY ) && jsonObject.get( VALID_KEY ).getAsBoolean();
            boolean complete = jsonObject.has( COMPLETE_KEY ) && jsonObject.get( COMPLETE_KEY ).getAsBoolean();
            // A missing message becomes "" rather than null. A null message on an invalid result
            // is omitted by serialize, so it comes back as "" after a round trip.
            String message = jsonObject.has( MESSAGE_KEY ) ? jsonObject.get( MESSAGE_KEY ).getAsString() : "";

            // Each array element is decoded by the context as an X509Certificate, keeping order; a
            // missing key yields an empty list.
            @SuppressWarnings("UnstableApiUsage")
            ImmutableList<X509Certificate> certificates = jsonObject.has( CERTIFICATES_KEY ) ?
                    StreamSupport.stream( jsonObject.get( CERTIFICATES_KEY ).getAsJsonArray().spliterator(), false )
                            .map( elem -> (X509Certificate) context.deserialize( elem, X509Certificate.class ) )
                            .collect( ImmutableList.toImmutableList() )
                    : ImmutableList.of();

            // The valid flag picks the constructor. For example, {"valid":false,"complete":true}
            // still gives complete false, because the invalid constructor ignores the JSON value.
            return valid
                    ? new ParseAndValidateCertificateChainResult( complete, certificates )
                    : new ParseAndValidateCertificateChainResult( message, certificates );
        }

        @Override
        public JsonElement serialize( ParseAndValidateCertificateChainResult certificateValidationResult, Type type, JsonSerializationContext jsonSerializationContext ) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty( VALID_KEY, certificateValidationResult.isValid() );
            jsonObject.addProperty( COMPLETE_KEY, certificateValidationResult.isComplete() );

            // "message" is written only when present, while "valid" and "complete" are always
            // written.
            certificateValidationResult.getMessage()
                    .ifPresent( message -> jsonObject.addProperty( MESSAGE_KEY, message ) );

            // The three-argument collect builds a JsonArray: the supplier creates it, add appends
            // each serialized certificate in list order, and addAll merges partial arrays.
            jsonObject.add( CERTIFICATES_KEY, certificateValidationResult.getCertificates().stream()
                    .map( cert -> jsonSerializationContext.serialize( cert, X509Certificate.class ) )
                    .collect( JsonArray::new, JsonArray::add, JsonArray::addAll ) );

            return jsonObject;
        }
    }
}
