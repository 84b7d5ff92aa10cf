/*
 * Builds a SAML AuthnRequest for one login attempt and hands it to a binding-specific subclass,
 * which turns it into the URI the user is sent to. The public create logs a rate-limited warning
 * for a non-https SSO URL, builds the request, records it in the web auth state, then calls the
 * abstract create. The serialize and encode methods turn the request into UTF-8 XML bytes and then
 * Base64 text. Because encode calls serialize virtually, a subclass that overrides serialize
 * changes what encode produces.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.assertion.NameIDType;
import com.garvozo.ignition.gateway.auth.saml.assertion.NameIDTypeBuilder;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestTypeBuilder;
import com.garvozo.ignition.gateway.auth.saml.protocol.NameIDPolicyType;
import com.garvozo.ignition.gateway.auth.saml.protocol.NameIDPolicyTypeBuilder;
import com.garvozo.ignition.gateway.auth.saml.protocol.ObjectFactorySingleton;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerException;
import com.garvozo.ignition.gateway.auth.util.URIUtils;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import jakarta.xml.bind.JAXBElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.InstantSource;
import java.util.Base64;
import java.util.Objects;

import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;

/**
 * Reference: OASIS SAML Standard "Bindings for the OASIS Security Assertion
 * Markup Language (SAML) V2.0"
 * "Section 3: SAML Protocol Bindings"
 * "Section 3.4: HTTP Redirect Binding"
 * "Section 3.5: HTTP POST Binding"
 */
public abstract class AbstractSAMLHttpRequestFactory implements SAMLHttpRequestFactory {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SAMLHttpRequestFactory");

    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

    private final InstantSource clock;
    private final SAMLSerializer serializer;
    private final SAMLNameIDFormat nameIdFormat;
    /**
     * This configured default is ORed with the per-call flag, so either one set to true forces
     * re-authentication.
     */
    private final boolean forceAuthn;
    private final SAMLBinding acsBinding;
    /**
     * Package-private so binding subclasses can use the IdP SSO URL directly, for example as the
     * base of a redirect URI.
     */
    final URI ssoUri;
    private final String spEntityId;

    AbstractSAMLHttpRequestFactory(
            InstantSource clock,
            SAMLSerializer serializer,
            SAMLNameIDFormat nameIdFormat,
            boolean forceAuthn,
            SAMLBinding acsBinding,
            URI ssoUri,
            String spEntityId) {
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.serializer = Objects.requireNonNull(serializer, "serializer cannot be null");
        this.nameIdFormat = Objects.requireNonNull(nameIdFormat, "nameIdFormat cannot be null");
        this.forceAuthn = forceAuthn;
        this.acsBinding = Objects.requireNonNull(acsBinding, "acsBinding cannot be null");
        this.ssoUri = Objects.requireNonNull(ssoUri, "ssoUri cannot be null");
        // Unlike most arguments this may be null; null makes each request derive its issuer from
        // the redirect URI instead.
        this.spEntityId = spEntityId;
    }

    /**
     * Only the value is set; the format and both qualifiers are left null.
     */
    private NameIDType createIssuer(String issuer) {
        return new NameIDTypeBuilder().setValue(issuer).build();
    }

    private NameIDType getEffectiveIssuer(URI authRedirectUri) throws URISyntaxException {
        // Issuer is the scheme, host and port of the redirect URI
        URI effectiveIssuer = new URIBuilder()
                .setScheme(authRedirectUri.getScheme())
                .setHost(authRedirectUri.getHost())
                .setPort(authRedirectUri.getPort())
                .build();
        return createIssuer(effectiveIssuer.toString());
    }

    private AuthnRequestType createAuthnRequest(URI authRedirectUri, boolean forceAuthn)
            throws DatatypeConfigurationException, URISyntaxException {
        // Reference: OASIS SAML Standard "Assertions and Protocols for the
        // OASIS Security Assertion Markup Language (SAML) V2.0"
        // "Section 3: Protocols"
        // "Section 3.4: <AuthnRequest> Usage"

        Instant issueInstant = clock.instant();
        // AllowCreate true permits the IdP to create a new identifier for the user; the format URI
        // comes from the configured NameID format.
        NameIDPolicyType nameIDPolicy = new NameIDPolicyTypeBuilder()
                .setAllowCreate(true)
                .setFormat(nameIdFormat.getUri())
                .build();

        // A configured SP entity ID wins; only when it is null is the issuer derived from the
        // redirect URI, which can throw URISyntaxException.
        NameIDType effectiveIssuer =
                spEntityId == null ? getEffectiveIssuer(authRedirectUri) : createIssuer(spEntityId);

        // The IdP is asked to return its response to authRedirectUri over the configured ACS
        // binding; destination names the SSO URL the request is addressed to.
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
     * Wraps the request in the protocol factory's AuthnRequest JAXB element so the serializer has
     * a root element, then encodes the XML string as UTF-8.
     */
    protected byte[] serialize(AuthnRequestType authnRequest) throws SAMLSerializerException {
        JAXBElement<AuthnRequestType> jaxbElement =
                ObjectFactorySingleton.getInstance().createAuthnRequest(authnRequest);
        return serializer.serialize(jaxbElement).getBytes(StandardCharsets.UTF_8);
    }

    protected String encode(AuthnRequestType authnRequest) throws SAMLSerializerException {
        byte[] serializedAuthnRequest = serialize(authnRequest);
        return new String(BASE64_ENCODER.encode(serializedAuthnRequest), StandardCharsets.UTF_8);
    }

    /**
     * This binding-specific step receives the built request and a state builder that already holds
     * it, and returns the URI to send the user to.
     */
    protected abstract URI create(AuthnRequestType authnRequest, WebAuthState.Builder webAuthStateBuilder)
            throws SAMLHttpRequestFactoryException;

    @Override
    public URI create(URI authRedirectUri, WebAuthState.Builder webAuthStateBuilder, boolean forceAuth)
            throws SAMLHttpRequestFactoryException {

        // This is only a warning: a plain http SSO URL still produces a request.
        if (!URIUtils.isHttpsUri(ssoUri)) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.WARN,
                    "Sending user to insecure IdP SSO URL '%s'. It is recommended to use a secure https:// URL"
                            .formatted(ssoUri));
        }

        AuthnRequestType authnRequest;
        try {
            authnRequest = createAuthnRequest(authRedirectUri, forceAuth);
        } catch (DatatypeConfigurationException | URISyntaxException e) {
            // Checked exceptions from building the request are rewrapped so callers handle a
            // single exception type.
            throw new SAMLHttpRequestFactoryException("Unable to create the Authn Request", e);
        }

        // The request is stored before delegating, so it is already in the builder when a subclass
        // reads the state to use as RelayState.
        webAuthStateBuilder.put("auth-request", authnRequest);

        return create(authnRequest, webAuthStateBuilder);
    }
}
