/*
 * Binds the shared binding-message type to the SAMLResponse parameter. Both parse overloads pass
 * that key and the private constructor to the base parse, and the builder's samlResponse setter
 * fills the base message value. Because the constructor is private, outside code gets instances
 * only from parse or the builder.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.message;

import com.garvozo.ignition.gateway.auth.saml.SAMLEncoding;
import com.garvozo.ignition.gateway.auth.saml.SAMLSignatureAlgorithm;

import java.net.URI;

public class SAMLResponseHttpBindingMessage extends SAMLHttpBindingMessage {

    static final String SAML_RESPONSE_KEY = "SAMLResponse";

    /**
     * Reached from the base parse only through the constructor reference passed below, and from
     * the nested Builder.
     */
    private SAMLResponseHttpBindingMessage(
        final String samlResponse,
        final String relayState,
        final SAMLEncoding encoding,
        final SAMLSignatureAlgorithm signatureAlgorithm,
        final String signature
    ) {

        super(SAML_RESPONSE_KEY, samlResponse, relayState, encoding, signatureAlgorithm, signature);

    }

    public static SAMLResponseHttpBindingMessage parse(final URI uri) {

        return SAMLHttpBindingMessage.parse(uri, SAML_RESPONSE_KEY, SAMLResponseHttpBindingMessage::new);

    }

    public static SAMLResponseHttpBindingMessage parse(final String encodedMessage) {

        return SAMLHttpBindingMessage.parse(encodedMessage, SAML_RESPONSE_KEY, SAMLResponseHttpBindingMessage::new);

    }

    public static Builder builder() {

        return new Builder();

    }

    public static class Builder extends AbstractBuilder<Builder, SAMLResponseHttpBindingMessage> {

        private Builder() {

        }

        @Override
        Builder getThis() {

            return this;

        }

        /**
         * Build throws NullPointerException if this is never set, since the base constructor
         * requires a value.
         */
        public Builder samlResponse(final String samlResponse) {

            return super.messageValue(samlResponse);

        }

        @Override
        SAMLResponseHttpBindingMessage buildInternal(
            final String messageValue,
            final String relayState,
            final SAMLEncoding encoding,
            final SAMLSignatureAlgorithm signatureAlgorithm,
            final String signature
        ) {

            return new SAMLResponseHttpBindingMessage(
                messageValue,
                relayState,
                encoding,
                signatureAlgorithm,
                signature
            );

        }

    }

}
