/*
 * Takes the SAML response for the HTTP-POST binding from the request body. The body must be
 * present and not blank, and it is parsed into a binding message; any parse failure is rewrapped
 * as SAMLHttpResponseFactoryException. Decoding stays the base class's plain base64 step.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLResponseHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import java.time.InstantSource;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SAMLHttpPostResponseFactory extends AbstractSAMLHttpResponseFactory {

    public SAMLHttpPostResponseFactory(
        InstantSource clock,
        SAMLDeserializer<ResponseType> deserializer,
        String issuer
    ) {
        super(clock, deserializer, issuer);
    }

    @Override
    protected SAMLResponseHttpBindingMessage parseMessage(WebAuthResponseContext webAuthResponseContext)
        throws SAMLHttpResponseFactoryException {
        // A missing body and a whitespace-only body end in the same "blank" error.
        String entity = Objects.requireNonNull(webAuthResponseContext, "webAuthResponseContext cannot be null")
            .httpRequest()
            .getEntity()
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new SAMLHttpResponseFactoryException("The request entity is blank"));
        try {
            // Every exception from parsing, checked or not, becomes a
            // SAMLHttpResponseFactoryException with the cause attached.
            return SAMLResponseHttpBindingMessage.parse(entity);
        } catch (Exception e) {
            throw new SAMLHttpResponseFactoryException("Unable to parse the SAML Response from the request entity", e);
        }
    }
}
