/*
 * Handles the HTTP-Redirect binding. The message comes from the request URI rather than the body,
 * and decode adds DEFLATE inflation after the parent's base64 step. The parent's create calls
 * parseMessage and then this decode, so the deserializer receives the inflated bytes, read as
 * UTF-8 text.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLResponseHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Clock;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;

public class SAMLHttpRedirectResponseFactory extends AbstractSAMLHttpResponseFactory {
    public SAMLHttpRedirectResponseFactory(
        @Nonnull Clock clock,
        @Nonnull SAMLDeserializer<ResponseType> deserializer,
        @Nonnull String issuer
    ) {
        super(clock, deserializer, issuer);
    }

    @Nonnull
    @Override
    protected byte[] decode(@Nonnull String encoded) throws SAMLHttpResponseFactoryException {
        // The parent's MIME base64 decoding runs first; the inflater then works on the resulting
        // compressed bytes.
        byte[] bytes = super.decode(encoded);

        // Raw DEFLATE data without a zlib header
        try (InputStream is = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
            // Reads until the inflater reaches the end of the stream. Corrupt data surfaces as an
            // IOException (ZipException is one) and is rewrapped below, and try-with-resources
            // closes the stream either way.
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new SAMLHttpResponseFactoryException(
                "Unable to decompress the decoded SAML Response",
                e
            );
        }
    }

    @Nonnull
    @Override
    protected SAMLResponseHttpBindingMessage parseMessage(@Nonnull WebAuthResponseContext webAuthResponseContext) throws SAMLHttpResponseFactoryException {
        URI requestUri = webAuthResponseContext.httpRequest.getUri();

        try {
            // Any ParseFromUriException is rewrapped with its cause, so callers only see
            // SAMLHttpResponseFactoryException.
            return SAMLResponseHttpBindingMessage.parse(requestUri);
        } catch (ParseFromUriException e) {
            throw new SAMLHttpResponseFactoryException(
                "Unable to parse the SAML Response from the request URI",
                e
            );
        }
    }
}
