/*
 * Implements the POST binding. Rather than encoding the request into the SSO URI, it stores an
 * encoder for the request in the web auth state and returns a broker URI created from the relay
 * state alone. The stored encoder is a reference to the inherited encode method, and this class
 * does not override serialize, so the encoder produces Base64 of uncompressed UTF-8 XML. The
 * configured ssoUri is not used in this step.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerException;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyAdapter;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;

import javax.annotation.Nonnull;

public class SAMLHttpPostRequestFactory extends AbstractSAMLHttpRequestFactory {
  /**
   * Key under which the request encoder is stored in the web auth state.
   */
  public static final String AUTHN_REQUEST_SERIALIZER = "saml-authn-request-serializer";
  private final SAMLWebAuthStrategyAdapter.BrokerUriCreator brokerUriCreator;

  public SAMLHttpPostRequestFactory(@Nonnull Clock clock,
                                    @Nonnull SAMLSerializer serializer,
                                    @Nonnull SAMLNameIDFormat nameIdFormat,
                                    boolean forceAuthn,
                                    @Nonnull SAMLBinding acsBinding,
                                    @Nonnull URI ssoUri,
                                    @Nonnull SAMLWebAuthStrategyAdapter.BrokerUriCreator brokerUriCreator) {
    super(clock, serializer, nameIdFormat, forceAuthn, acsBinding, ssoUri);
    this.brokerUriCreator = brokerUriCreator;
  }

  @Override
  @Nonnull
  protected URI create(
      @Nonnull AuthnRequestType authnRequest,
      @Nonnull WebAuthState.Builder webAuthStateBuilder) throws SAMLHttpRequestFactoryException {

    // The method reference captures this factory, so the stored encoder uses this factory's
    // serializer whenever it is invoked later.
    AuthnRequestSerializer authnRequestSerializer = this::encode;
    webAuthStateBuilder.put(AUTHN_REQUEST_SERIALIZER, authnRequestSerializer);

    // The relay state from the builder is the only input to the broker URI.
    String relayState = webAuthStateBuilder.getState();

    try {
      return brokerUriCreator.create(relayState);
    } catch (URISyntaxException e) {
      throw new SAMLHttpRequestFactoryException("Unable to create local broker redirect URI", e);
    }
  }

  /**
   * Has the same signature as encode, so a method reference to encode can be stored in the state
   * and called outside this factory's own call.
   */
  @FunctionalInterface
  public interface AuthnRequestSerializer {
    @Nonnull
    String serialize(@Nonnull AuthnRequestType authnRequest) throws SAMLSerializerException;
  }
}
