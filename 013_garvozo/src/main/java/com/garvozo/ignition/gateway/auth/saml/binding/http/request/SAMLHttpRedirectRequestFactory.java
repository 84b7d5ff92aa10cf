/*
 * Implements the HTTP-Redirect binding. serialize is overridden to raw-DEFLATE the UTF-8 XML, so
 * the inherited encode yields Base64 of the compressed bytes. create puts that text, with the web
 * auth state as RelayState, into a binding message and turns it into a URI based on the IdP SSO
 * URL.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLRequestHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerException;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.InstantSource;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class SAMLHttpRedirectRequestFactory extends AbstractSAMLHttpRequestFactory {
    public SAMLHttpRedirectRequestFactory(
            InstantSource clock,
            SAMLSerializer serializer,
            SAMLNameIDFormat nameIdFormat,
            boolean forceAuthn,
            SAMLBinding acsBinding,
            URI ssoUri,
            String spEntityId) {
        super(clock, serializer, nameIdFormat, forceAuthn, acsBinding, ssoUri, spEntityId);
    }

    // Raw DEFLATE output, without zlib header or checksum
    private static byte[] compress(byte[] bytes) throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        // Level 8 on the 0 to 9 scale; nowrap true gives output without the header.
        Deflater deflater = new Deflater(8, true);
        try (DeflaterOutputStream deflaterStream = new DeflaterOutputStream(bytesOut, deflater)) {
            deflaterStream.write(bytes);
            // finish writes out the remaining compressed data before the stream closes.
            deflaterStream.finish();
        }
        // The array is read only after the try block has closed the stream, so it holds the
        // complete output.
        return bytesOut.toByteArray();
    }

    @Override
    protected byte[] serialize(AuthnRequestType authnRequest) throws SAMLSerializerException {
        byte[] serializedAuthnRequest = super.serialize(authnRequest);
        try {
            return compress(serializedAuthnRequest);
        } catch (IOException e) {
            // Compression failures surface as the serializer's exception type, so callers of
            // encode handle one type.
            throw new SAMLSerializerException("Unable to compress the serialized Authn Request", e);
        }
    }

    @Override
    protected URI create(AuthnRequestType authnRequest, WebAuthState.Builder webAuthStateBuilder)
            throws SAMLHttpRequestFactoryException {
        String encodedAuthnRequest;
        try {
            // encode calls this class's serialize override, producing Base64(DEFLATE(XML)).
            encodedAuthnRequest = encode(authnRequest);
        } catch (SAMLSerializerException e) {
            throw new SAMLHttpRequestFactoryException("Unable to encode the Authn Request", e);
        }

        // The web auth state is carried as the SAML RelayState
        String relayState = webAuthStateBuilder.getState();

        try {
            // The remaining three message arguments are passed as null; toUri builds the redirect
            // on ssoUri.
            return new SAMLRequestHttpBindingMessage(encodedAuthnRequest, relayState, null, null, null)
                    .toUri(ssoUri);
        } catch (URISyntaxException e) {
            throw new SAMLHttpRequestFactoryException("Unable to generate the HTTP Redirect URI", e);
        }
    }
}
