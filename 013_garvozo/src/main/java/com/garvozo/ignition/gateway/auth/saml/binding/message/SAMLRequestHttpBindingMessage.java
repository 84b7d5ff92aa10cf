/*
 * Binds the shared binding-message type to the SAMLRequest parameter. Both parse overloads hand
 * that key and this class's constructor to the base parse, and the builder's samlRequest setter
 * fills the base message value. Unlike the response type, its constructor and key constant are
 * public, so callers can also create instances directly.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.message;

import com.garvozo.ignition.gateway.auth.saml.SAMLEncoding;
import com.garvozo.ignition.gateway.auth.saml.SAMLSignatureAlgorithm;

import java.net.URI;

public class SAMLRequestHttpBindingMessage extends SAMLHttpBindingMessage {

    public static final String SAML_REQUEST_KEY = "SAMLRequest";

    public SAMLRequestHttpBindingMessage(
        final String samlRequest,
        final String relayState,
        final SAMLEncoding encoding,
        final SAMLSignatureAlgorithm signatureAlgorithm,
        final String signature
    ) {

        super(SAML_REQUEST_KEY, samlRequest, relayState, encoding, signatureAlgorithm, signature);

    }

    public static SAMLRequestHttpBindingMessage parse(final URI uri) {

        return SAMLHttpBindingMessage.parse(uri, SAML_REQUEST_KEY, SAMLRequestHttpBindingMessage::new);

    }

    public static SAMLRequestHttpBindingMessage parse(final String encodedMessage) {

        return SAMLHttpBindingMessage.parse(encodedMessage, SAML_REQUEST_KEY, SAMLRequestHttpBindingMessage::new);

    }

    public static Builder builder() {

        return new Builder();

    }

    public static class Builder extends AbstractBuilder<Builder, SAMLRequestHttpBindingMessage> {

        /**
         * Private, so builder() is the only way to obtain a builder.
         */
        private Builder() {

        }

        @Override
        Builder getThis() {

            return this;

        }

        /**
         * Sets the base message value; build fails with NullPointerException if this is never
         * called.
         */
        public Builder samlRequest(final String samlRequest) {

            return super.messageValue(samlRequest);

        }

        @Override
        SAMLRequestHttpBindingMessage buildInternal(
            final String messageValue,
            final String relayState,
            final SAMLEncoding encoding,
            final SAMLSignatureAlgorithm signatureAlgorithm,
            final String signature
        ) {

            return new SAMLRequestHttpBindingMessage(
                messageValue,
                relayState,
                encoding,
                signatureAlgorithm,
                signature
            );

        }

    }

}
