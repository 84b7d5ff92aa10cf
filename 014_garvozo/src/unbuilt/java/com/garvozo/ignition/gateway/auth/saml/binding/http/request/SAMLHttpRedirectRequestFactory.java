/*
 * Implements the HTTP-Redirect binding. The request is serialized to UTF-8 XML, raw-DEFLATE
 * compressed, Base64 encoded, and placed with the relay state into a URI built on the SSO
 * endpoint. Compression is added by overriding serialize, so the inherited encode picks it up
 * without being changed. Failures from encoding or from building the URI are wrapped in
 * SAMLHttpRequestFactoryException.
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
import java.time.Clock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nonnull;

public class SAMLHttpRedirectRequestFactory extends AbstractSAMLHttpRequestFactory {
  public SAMLHttpRedirectRequestFactory(@Nonnull Clock clock,
                                        @Nonnull SAMLSerializer serializer,
                                        @Nonnull SAMLNameIDFormat nameIdFormat,
                                        boolean forceAuthn,
                                        @Nonnull SAMLBinding acsBinding,
                                        @Nonnull URI ssoUri) {
    super(clock, serializer, nameIdFormat, forceAuthn, acsBinding, ssoUri);
  }

  @Nonnull
  private static byte[] compress(@Nonnull byte[] bytes) throws IOException {
    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    // Compression level 8 with nowrap set to true gives raw DEFLATE data with no zlib header or
    // checksum, which is the DEFLATE form the SAML Redirect binding expects.
    Deflater deflater = new Deflater(8, true);
    try (DeflaterOutputStream deflaterStream = new DeflaterOutputStream(bytesOut, deflater)) {
      deflaterStream.write(bytes);
      // finish writes all remaining compressed output into bytesOut before the bytes are read
      // below.
      deflaterStream.finish();
    }

    return bytesOut.toByteArray();
  }

  @Nonnull
  @Override
  protected byte[] serialize(@Nonnull AuthnRequestType authnRequest) throws SAMLSerializerException {
    byte[] serializedAuthnRequest = super.serialize(authnRequest);
    try {
      return compress(serializedAuthnRequest);
    } catch (IOException e) {
      throw new SAMLSerializerException("Unable to compress the serialized Authn Request", e);
    }
  }

  @Override
  @Nonnull
  protected URI create(
      @Nonnull AuthnRequestType authnRequest,
      @Nonnull WebAuthState.Builder webAuthStateBuilder) throws SAMLHttpRequestFactoryException {
    String encodedAuthnRequest;

    try {
      encodedAuthnRequest = encode(authnRequest);
    } catch (SAMLSerializerException e) {
      throw new SAMLHttpRequestFactoryException("Unable to encode the Authn Request", e);
    }

    // Read from the builder after the base create has already put the request into it.
    String relayState = webAuthStateBuilder.getState();

    try {
      // Only the encoded request and the relay state are supplied; the resulting URI is built on
      // the configured ssoUri.
      return new SAMLRequestHttpBindingMessage(
          encodedAuthnRequest,
          relayState,
          null,
          null,
          null).toUri(ssoUri);
    } catch (URISyntaxException e) {
      throw new SAMLHttpRequestFactoryException("Unable to generate the HTTP Redirect URI", e);
    }
  }
}
