/*
 * Gives the SAML HTTP-binding message its request form, using "SAMLRequest" as the message
 * parameter. It parses from a URI or a query string through the base class's shared parse, passing
 * its own constructor as the creator. A builder whose samlRequest setter feeds the inherited
 * messageValue produces instances through buildInternal.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.message;

import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.saml.SAMLEncoding;
import com.garvozo.ignition.gateway.auth.saml.SAMLSignatureAlgorithm;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SAMLRequestHttpBindingMessage extends SAMLHttpBindingMessage {

    /**
     * Public, so callers outside the package can refer to the parameter name.
     */
    public static final String SAML_REQUEST_KEY = "SAMLRequest";

    /**
     * Public, unlike the response constructor, so a request can be built directly without a
     * builder.
     */
    public SAMLRequestHttpBindingMessage(@Nonnull String samlRequest,
                                         @Nullable String relayState,
                                         @Nullable SAMLEncoding encoding,
                                         @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                                         @Nullable String signature) {
        super(SAML_REQUEST_KEY, samlRequest, relayState, encoding, signatureAlgorithm, signature);
    }

    @Nonnull
    public static SAMLRequestHttpBindingMessage parse(@Nonnull URI uri) throws ParseFromUriException {
        // The constructor reference serves as the creator, so the shared parse returns this type
        // with "SAMLRequest" as the required key.
        return parse(uri, SAML_REQUEST_KEY, SAMLRequestHttpBindingMessage::new);
    }

    @Nonnull
    public static SAMLRequestHttpBindingMessage parse(@Nonnull String query) throws ParseFromUriException {
        return parse(query, SAML_REQUEST_KEY, SAMLRequestHttpBindingMessage::new);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends AbstractBuilder<Builder, SAMLRequestHttpBindingMessage> {

        /**
         * Package-private; code outside the package gets a builder through builder().
         */
        Builder() {
        }

        @Nonnull
        @Override
        Builder getThis() {
            return this;
        }

        @Nonnull
        public Builder samlRequest(@Nonnull String samlRequest) {
            // The only way to set the required value; if it is left unset, build() throws
            // IllegalArgumentException.
            return super.messageValue(samlRequest);
        }

        @Nonnull
        @Override
        SAMLRequestHttpBindingMessage buildInternal(@Nonnull String messageValue,
                                                    @Nullable String relayState,
                                                    @Nullable SAMLEncoding encoding,
                                                    @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                                                    @Nullable String signature) {
            // Called by the inherited build() only after the null check on messageValue.
            return new SAMLRequestHttpBindingMessage(messageValue, relayState, encoding, signatureAlgorithm, signature);
        }
    }
}
