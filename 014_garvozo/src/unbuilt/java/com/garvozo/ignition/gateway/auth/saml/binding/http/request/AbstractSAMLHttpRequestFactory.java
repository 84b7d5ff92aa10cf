/*
 * Builds a SAML AuthnRequest from the configured clock, NameID format, ACS binding and SSO URI,
 * then hands it to a binding-specific subclass that turns it into the URI the browser is sent to.
 * The public create builds the request, stores it in the web auth state builder under
 * "auth-request", then calls the protected create overload. serialize gives the request as UTF-8
 * XML bytes and encode gives their Base64 text. A subclass may override serialize to change the
 * bytes that encode wraps.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.assertion.NameIDType;
import com.garvozo.ignition.gateway.auth.saml.assertion.ObjectFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestTypeBuilder;
import com.garvozo.ignition.gateway.auth.saml.protocol.NameIDPolicyType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerException;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.http.client.utils.URIBuilder;

public abstract class AbstractSAMLHttpRequestFactory implements SAMLHttpRequestFactory {
  /**
   * Assertion-side JAXB factory, used here only to create the issuer NameID.
   */
  private static final ObjectFactory SAML_ASSERTION_OBJECT_FACTORY = new ObjectFactory();
  /**
   * Protocol-side JAXB factory, used for the NameID policy and the AuthnRequest root element.
   */
  private static final com.garvozo.ignition.gateway.auth.saml.protocol.ObjectFactory SAML_PROTOCOL_OBJECT_FACTORY = new com.garvozo.ignition.gateway.auth.saml.protocol.ObjectFactory();
  /**
   * Basic Base64 alphabet with padding and no line breaks; one instance is shared because
   * Base64.Encoder is thread-safe.
   */
  private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

  private final Clock clock;
  private final SAMLSerializer serializer;
  private final SAMLNameIDFormat nameIdFormat;
  /**
   * Configured default for forced authentication; a per-call flag can turn it on but never off,
   * because the two are ORed.
   */
  private final boolean forceAuthn;
  private final SAMLBinding acsBinding;
  /**
   * Package-private so subclasses can use the SSO endpoint directly, as the redirect factory does
   * when it builds its URI.
   */
  final URI ssoUri;

  AbstractSAMLHttpRequestFactory(@Nonnull Clock clock,
                                 @Nonnull SAMLSerializer serializer,
                                 @Nonnull SAMLNameIDFormat nameIdFormat,
                                 boolean forceAuthn,
                                 @Nonnull SAMLBinding acsBinding,
                                 @Nonnull URI ssoUri) {
    this.clock = clock;
    this.serializer = serializer;
    this.nameIdFormat = nameIdFormat;
    this.forceAuthn = forceAuthn;
    this.acsBinding = acsBinding;
    this.ssoUri = ssoUri;
  }

  @Nonnull
  private NameIDType getEffectiveIssuer(@Nonnull URI authRedirectUri) throws URISyntaxException {
    URI effectiveIssuer = new URIBuilder()
        .setScheme(authRedirectUri.getScheme())
        .setHost(authRedirectUri.getHost())
        .setPort(authRedirectUri.getPort())
        .build();

    NameIDType issuerNameIdType = SAML_ASSERTION_OBJECT_FACTORY.createNameIDType();
    issuerNameIdType.setValue(effectiveIssuer.toString());

    return issuerNameIdType;
  }

  /**
   * AllowCreate is always true, so the IdP may create a new identifier for the user; the format
   * URI comes from the configured SAMLNameIDFormat.
   */
  @Nonnull
  private NameIDPolicyType getNameIdPolicy() {
    NameIDPolicyType nameIDPolicyType = SAML_PROTOCOL_OBJECT_FACTORY.createNameIDPolicyType();
    nameIDPolicyType.setAllowCreate(true);
    nameIDPolicyType.setFormat(nameIdFormat.getUri());

    return nameIDPolicyType;
  }

  /**
   * Reads the injected clock, so a fixed Clock gives a fixed issue instant.
   */
  @Nonnull
  private Instant getIssueInstant() {
    return Instant.now(clock);
  }

  /**
   * The redirect URI is used twice: as the assertion consumer service URL, and as the source of
   * the issuer. The destination is the configured SSO URI.
   */
  @Nonnull
  private AuthnRequestType createAuthnRequest(
      @Nonnull URI authRedirectUri,
      boolean forceAuthn) throws DatatypeConfigurationException, URISyntaxException {
    Instant issueInstant = getIssueInstant();
    NameIDPolicyType nameIDPolicy = getNameIdPolicy();
    NameIDType effectiveIssuer = getEffectiveIssuer(authRedirectUri);

    // Forced authentication is on when either the caller or the configuration asks for it: false
    // from the caller with true configured still gives true.
    return new AuthnRequestTypeBuilder()
        .issueInstant(issueInstant)
        .nameIdPolicy(nameIDPolicy)
        .forceAuthn(forceAuthn || this.forceAuthn)
        .destination(ssoUri)
        .protocolBinding(acsBinding)
        .assertionConsumerServiceUrl(authRedirectUri)
        .issuer(effectiveIssuer)
        .build();
  }

  /**
   * Wraps the request in its AuthnRequest JAXB element so the serializer writes a proper root
   * element, then converts the XML text to UTF-8 bytes.
   */
  @Nonnull
  protected byte[] serialize(@Nonnull AuthnRequestType authnRequest) throws SAMLSerializerException {
    JAXBElement<AuthnRequestType> jaxbElement = SAML_PROTOCOL_OBJECT_FACTORY.createAuthnRequest(authnRequest);
    return serializer.serialize(jaxbElement).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Calls serialize through dynamic dispatch, so a subclass override, such as the redirect
   * factory's compression, runs before Base64. Base64 output is ASCII, so reading it back as UTF-8
   * loses nothing.
   */
  @Nonnull
  protected String encode(@Nonnull AuthnRequestType authnRequest) throws SAMLSerializerException {
    byte[] serializedAuthnRequest = serialize(authnRequest);
    return new String(BASE64_ENCODER.encode(serializedAuthnRequest), StandardCharsets.UTF_8);
  }

  /**
   * Binding-specific step: it receives the finished request and a state builder that already holds
   * that request under "auth-request", and it returns the URI to send the browser to.
   */
  @Nonnull
  protected abstract URI create(
      @Nonnull AuthnRequestType authnRequest,
      @Nonnull WebAuthState.Builder webAuthStateBuilder) throws SAMLHttpRequestFactoryException;

  @Override
  @Nonnull
  public URI create(@Nonnull URI authRedirectUri,
                    @Nonnull WebAuthState.Builder webAuthStateBuilder,
                    boolean forceAuth)
      throws SAMLHttpRequestFactoryException {

    AuthnRequestType authnRequest;

    // Only failures in building the request are wrapped here; exceptions from the binding step
    // propagate unchanged.
    try {
      authnRequest = createAuthnRequest(authRedirectUri, forceAuth);
    } catch (DatatypeConfigurationException | URISyntaxException e) {
      throw new SAMLHttpRequestFactoryException("Unable to create the Authn Request", e);
    }

    // Put before the binding step runs, so anything that step does with the builder already sees
    // the request.
    webAuthStateBuilder.put("auth-request", authnRequest);

    return create(authnRequest, webAuthStateBuilder);
  }
}
