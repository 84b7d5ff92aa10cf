/*
 * Reads the SAML response for the HTTP-POST binding from the request body. It then uses the
 * parent's shared decode, deserialize and validate path, and keeps the parent's plain base64
 * decode with no inflation.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLResponseHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import java.time.Clock;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class SAMLHttpPostResponseFactory extends AbstractSAMLHttpResponseFactory {
    public SAMLHttpPostResponseFactory(
        @Nonnull Clock clock,
        @Nonnull SAMLDeserializer<ResponseType> deserializer,
        @Nonnull String issuer
    ) {
        super(clock, deserializer, issuer);
    }

    @Nonnull
    @Override
    protected SAMLResponseHttpBindingMessage parseMessage(@Nonnull WebAuthResponseContext webAuthResponseContext) throws SAMLHttpResponseFactoryException {
        // An absent or whitespace-only body is rejected before parsing, so
        // SAMLResponseHttpBindingMessage.parse only ever receives non-blank text.
        String entity = webAuthResponseContext.httpRequest.getEntity()
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new SAMLHttpResponseFactoryException("The request entity is blank"));

        try {
            return SAMLResponseHttpBindingMessage.parse(entity);
        } catch (ParseFromUriException e) {
            throw new SAMLHttpResponseFactoryException(
                "Unable to parse the SAML Response from the request entity",
                e
            );
        }
    }
}
