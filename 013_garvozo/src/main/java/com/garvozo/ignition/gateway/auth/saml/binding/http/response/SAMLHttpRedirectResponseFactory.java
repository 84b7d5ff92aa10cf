/*
 * Handles the HTTP-Redirect binding, where the message comes from the request URI instead of the
 * body. Decoding adds raw DEFLATE decompression after the base class's base64 step, and the base
 * class turns the inflated bytes into UTF-8 text. Failures in parsing and in decompression both
 * become SAMLHttpResponseFactoryException.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLResponseHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.InstantSource;
import java.util.Objects;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

public class SAMLHttpRedirectResponseFactory extends AbstractSAMLHttpResponseFactory {

    public SAMLHttpRedirectResponseFactory(
        InstantSource clock,
        SAMLDeserializer<ResponseType> deserializer,
        String issuer
    ) {
        super(clock, deserializer, issuer);
    }

    @Override
    protected byte[] decode(String encoded) throws SAMLHttpResponseFactoryException {
        // Base64 must run first, since the inflater works on the decoded bytes, not on the encoded
        // text.
        byte[] bytes = super.decode(encoded);
        // The redirect binding carries raw DEFLATE data without a zlib header.
        try (InputStream is = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
            // Reads the whole inflated stream into memory; try-with-resources closes the stream on
            // both the success and the failure path.
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new SAMLHttpResponseFactoryException("Unable to decompress the decoded SAML Response", e);
        }
    }

    @Override
    protected SAMLResponseHttpBindingMessage parseMessage(WebAuthResponseContext webAuthResponseContext)
        throws SAMLHttpResponseFactoryException {
        // The whole request URI, query included, goes to the parser.
        URI requestUri = Objects.requireNonNull(webAuthResponseContext, "webAuthResponseContext cannot be null")
            .httpRequest()
            .getUri();
        try {
            return SAMLResponseHttpBindingMessage.parse(requestUri);
        } catch (Exception e) {
            throw new SAMLHttpResponseFactoryException("Unable to parse the SAML Response from the request URI", e);
        }
    }
}
