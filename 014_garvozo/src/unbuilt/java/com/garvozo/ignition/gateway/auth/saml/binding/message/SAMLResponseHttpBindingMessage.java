/*
 * Gives the SAML HTTP-binding message its response form, using "SAMLResponse" as the message
 * parameter. Its private constructor means instances come only from the two parse methods or the
 * nested Builder. Both parsers go through the base class's shared parse with this constructor as
 * the creator, and the builder forwards samlResponse to the inherited messageValue.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.message;

import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.saml.SAMLEncoding;
import com.garvozo.ignition.gateway.auth.saml.SAMLSignatureAlgorithm;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SAMLResponseHttpBindingMessage extends SAMLHttpBindingMessage {

    /**
     * Package-private, unlike the request key, but this is still the parameter that parse requires
     * and toUrlEncodedData writes.
     */
    static final String SAML_RESPONSE_KEY = "SAMLResponse";

    /**
     * Private; the constructor reference in parse and the nested Builder can still reach it
     * because both are inside this class.
     */
    private SAMLResponseHttpBindingMessage(@Nonnull String samlResponse,
                                           @Nullable String relayState,
                                           @Nullable SAMLEncoding encoding,
                                           @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                                           @Nullable String signature) {
        super(SAML_RESPONSE_KEY, samlResponse, relayState, encoding, signatureAlgorithm, signature);
    }

    @Nonnull
    public static SAMLResponseHttpBindingMessage parse(@Nonnull URI uri) throws ParseFromUriException {
        // Requires a non-blank "SAMLResponse" parameter in the URI's query, or
        // ParseFromUriException is thrown.
        return parse(uri, SAML_RESPONSE_KEY, SAMLResponseHttpBindingMessage::new);
    }

    @Nonnull
    public static SAMLResponseHttpBindingMessage parse(@Nonnull String query) throws ParseFromUriException {
        return parse(query, SAML_RESPONSE_KEY, SAMLResponseHttpBindingMessage::new);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends AbstractBuilder<Builder, SAMLResponseHttpBindingMessage> {

        /**
         * Package-private; outside callers use builder() to obtain one.
         */
        Builder() {
        }

        @Nonnull
        @Override
        Builder getThis() {
            return this;
        }

        @Nonnull
        public Builder samlResponse(@Nonnull String samlResponse) {
            // Required before build(): a null value makes build() throw IllegalArgumentException,
            // while a blank one is accepted.
            return super.messageValue(samlResponse);
        }

        @Nonnull
        @Override
        SAMLResponseHttpBindingMessage buildInternal(@Nonnull String messageValue,
                                                     @Nullable String relayState,
                                                     @Nullable SAMLEncoding encoding,
                                                     @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                                                     @Nullable String signature) {
            // Receives the values that build() has already checked and calls the private
            // constructor.
            return new SAMLResponseHttpBindingMessage(messageValue, relayState, encoding, signatureAlgorithm, signature);
        }
    }
}
