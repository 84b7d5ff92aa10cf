package com.garvozo.ignition.gateway.auth.oidc.provider.meta;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static java.util.Objects.requireNonNull;

/**
 * A class describing OpenID Connect Provider Metadata.
 */
public class OIDCProviderMetadata {

  /**
   * Instances are immutable: every field is final and every list field is an ImmutableList, so a
   * built instance can be shared between threads without copying.
   */
  private final String issuer;
  private final URI authorizationEndpoint;
  private final URI tokenEndpoint;
  private final URI userInfoEndpoint;
  private final URI jwksUri;
  private final URI registrationEndpoint;
  private final URI tokenIntrospectionEndpoint;
  private final URI checkSessionIframe;
  private final URI endSessionEndpoint;
  private final ImmutableList<String> scopesSupported;
  private final ImmutableList<String> responseTypesSupported;
  private final ImmutableList<String> responseModesSupported;
  private final ImmutableList<String> grantTypesSupported;
  private final ImmutableList<String> acrValuesSupported;
  private final ImmutableList<String> subjectTypesSupported;
  private final ImmutableList<String> idTokenSigningAlgValuesSupported;
  private final ImmutableList<String> idTokenEncryptionAlgValuesSupported;
  private final ImmutableList<String> idTokenEncryptionEncValuesSupported;
  private final ImmutableList<String> userInfoSigningAlgValuesSupported;
  private final ImmutableList<String> userInfoEncryptionAlgValuesSupported;
  private final ImmutableList<String> userInfoEncryptionEncValuesSupported;
  private final ImmutableList<String> requestObjectSigningAlgValuesSupported;
  private final ImmutableList<String> requestObjectEncryptionAlgValuesSupported;
  private final ImmutableList<String> requestObjectEncryptionEncValuesSupported;
  private final ImmutableList<String> tokenEndpointAuthMethodsSupported;
  private final ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported;
  private final ImmutableList<String> displayValuesSupported;
  private final ImmutableList<String> claimTypesSupported;
  private final ImmutableList<String> claimsSupported;
  private final URI serviceDocumentation;
  private final ImmutableList<String> claimsLocalesSupported;
  private final ImmutableList<String> uiLocalesSupported;
  private final Boolean claimsParameterSupported;
  private final Boolean requestParameterSupported;
  private final Boolean requestUriParameterSupported;
  private final Boolean requireRequestUriRegistration;
  private final URI opPolicyUri;
  private final URI opTosUri;

  /**
   * The only way to call this is through Builder.build(), which passes the builder's values
   * straight through in this exact order. Adding a field means changing the fields, this
   * signature, the Builder, build(), and both GsonAdapter methods together. Many parameters share
   * a type, so a swapped argument will still compile.
   */
  private OIDCProviderMetadata(
      String issuer,
      URI authorizationEndpoint,
      URI tokenEndpoint,
      URI userInfoEndpoint, URI jwksUri,
      URI registrationEndpoint,
      URI tokenIntrospectionEndpoint,
      URI checkSessionIframe,
      URI endSessionEndpoint,
      ImmutableList<String> scopesSupported,
      ImmutableList<String> responseTypesSupported,
      ImmutableList<String> responseModesSupported,
      ImmutableList<String> grantTypesSupported,
      ImmutableList<String> acrValuesSupported,
      ImmutableList<String> subjectTypesSupported,
      ImmutableList<String> idTokenSigningAlgValuesSupported,
      ImmutableList<String> idTokenEncryptionAlgValuesSupported,
      ImmutableList<String> idTokenEncryptionEncValuesSupported,
      ImmutableList<String> userInfoSigningAlgValuesSupported,
      ImmutableList<String> userInfoEncryptionAlgValuesSupported,
      ImmutableList<String> userInfoEncryptionEncValuesSupported,
      ImmutableList<String> requestObjectSigningAlgValuesSupported,
      ImmutableList<String> requestObjectEncryptionAlgValuesSupported,
      ImmutableList<String> requestObjectEncryptionEncValuesSupported,
      ImmutableList<String> tokenEndpointAuthMethodsSupported,
      ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported,
      ImmutableList<String> displayValuesSupported,
      ImmutableList<String> claimTypesSupported,
      ImmutableList<String> claimsSupported,
      URI serviceDocumentation,
      ImmutableList<String> claimsLocalesSupported,
      ImmutableList<String> uiLocalesSupported,
      Boolean claimsParameterSupported,
      Boolean requestParameterSupported,
      Boolean requestUriParameterSupported,
      Boolean requireRequestUriRegistration,
      URI opPolicyUri,
      URI opTosUri
  ) {

    // Six values are mandatory and fail fast with a NullPointerException: issuer,
    // authorizationEndpoint, jwksUri, responseTypesSupported, subjectTypesSupported and
    // idTokenSigningAlgValuesSupported. Their getters return plain values and serialize() writes
    // them unconditionally, both relying on this check.
    this.issuer = requireNonNull(issuer, "issuer cannot be null");
    this.authorizationEndpoint = requireNonNull(authorizationEndpoint, "authorizationEndpoint cannot be null");
    // Every field not passed to requireNonNull may be null; its getter wraps it in an Optional,
    // and serialize() omits its key when it is empty.
    this.tokenEndpoint = tokenEndpoint;
    this.userInfoEndpoint = userInfoEndpoint;
    this.jwksUri = requireNonNull(jwksUri, "jwksUri cannot be null");
    this.registrationEndpoint = registrationEndpoint;
    this.tokenIntrospectionEndpoint = tokenIntrospectionEndpoint;
    this.checkSessionIframe = checkSessionIframe;
    this.endSessionEndpoint = endSessionEndpoint;
    // The lists are stored as given, not copied. This is sufficient only because the parameter
    // type is ImmutableList. An empty list is kept as empty, which is different from null.
    this.scopesSupported = scopesSupported;
    this.responseTypesSupported = requireNonNull(responseTypesSupported, "responseTypesSupported cannot be null");
    this.responseModesSupported = responseModesSupported;
    this.grantTypesSupported = grantTypesSupported;
    this.acrValuesSupported = acrValuesSupported;
    this.subjectTypesSupported = requireNonNull(subjectTypesSupported, "subjectTypesSupported cannot be null");
    this.idTokenSigningAlgValuesSupported = requireNonNull(idTokenSigningAlgValuesSupported, "idTokenSigningAlgValuesSupported cannot be null");
    this.idTokenEncryptionAlgValuesSupported = idTokenEncryptionAlgValuesSupported;
    this.idTokenEncryptionEncValuesSupported = idTokenEncryptionEncValuesSupported;
    this.userInfoSigningAlgValuesSupported = userInfoSigningAlgValuesSupported;
    this.userInfoEncryptionAlgValuesSupported = userInfoEncryptionAlgValuesSupported;
    this.userInfoEncryptionEncValuesSupported = userInfoEncryptionEncValuesSupported;
    this.requestObjectSigningAlgValuesSupported = requestObjectSigningAlgValuesSupported;
    this.requestObjectEncryptionAlgValuesSupported = requestObjectEncryptionAlgValuesSupported;
    this.requestObjectEncryptionEncValuesSupported = requestObjectEncryptionEncValuesSupported;
    this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
    this.tokenEndpointAuthSigningAlgValuesSupported = tokenEndpointAuthSigningAlgValuesSupported;
    this.displayValuesSupported = displayValuesSupported;
    this.claimTypesSupported = claimTypesSupported;
    this.claimsSupported = claimsSupported;
    this.serviceDocumentation = serviceDocumentation;
    this.claimsLocalesSupported = claimsLocalesSupported;
    this.uiLocalesSupported = uiLocalesSupported;
    this.claimsParameterSupported = claimsParameterSupported;
    this.requestParameterSupported = requestParameterSupported;
    this.requestUriParameterSupported = requestUriParameterSupported;
    this.requireRequestUriRegistration = requireRequestUriRegistration;
    this.opPolicyUri = opPolicyUri;
    this.opTosUri = opTosUri;
  }

  /**
   * The REQUIRED issuer value
   *
   * @return the issuer value
   */
  public String getIssuer() {
    return issuer;
  }

  /**
   * The REQUIRED authorization endpoint
   *
   * @return the authorization endpoint
   */
  public URI getAuthorizationEndpoint() {
    return authorizationEndpoint;
  }

  /**
   * The token endpoint. This is REQUIRED unless only the Implicit Flow is used.
   *
   * @return the token endpoint if present
   */
  public Optional<URI> getTokenEndpoint() {
    return Optional.ofNullable(tokenEndpoint);
  }

  /**
   * The User Info Endpoint. This is RECOMMENDED.
   *
   * @return the user info endpoint if present
   */
  public Optional<URI> getUserInfoEndpoint() {
    return Optional.ofNullable(userInfoEndpoint);
  }

  /**
   * The REQUIRED JWK Set containing the public keys verifying JWTs issued by the Provider
   *
   * @return the JWKS
   */
  public URI getJwksUri() {
    return jwksUri;
  }

  /**
   * The Dynamic Client Registration Endpoint. This is RECOMMENDED.
   *
   * @return the registration endpoint if present
   */
  public Optional<URI> getRegistrationEndpoint() {
    return Optional.ofNullable(registrationEndpoint);
  }

  /**
   * The Token Introspection Endpoint. This is RECOMMENDED.
   *
   * @return the token introspection endpoint if present
   */
  public Optional<URI> getTokenIntrospectionEndpoint() {
    return Optional.ofNullable(tokenIntrospectionEndpoint);
  }

  /**
   * The Check Session Iframe. This is RECOMMENDED.
   *
   * @return the check session iframe if present
   */
  public Optional<URI> getCheckSessionIframe() {
    return Optional.ofNullable(checkSessionIframe);
  }

  /**
   * The End Session Endpoint. This is RECOMMENDED.
   *
   * @return the end session endpoint if present
   */
  public Optional<URI> getEndSessionEndpoint() {
    return Optional.ofNullable(endSessionEndpoint);
  }

  /**
   * The RECOMMENDED JSON array containing a list of some of the
   * OAuth 2.0 [RFC6749] scope values that this server supports.  The
   * server MUST support the openid scope value.  Servers MAY choose not to
   * advertise some supported scope values even when this parameter is used.
   *
   * @return the list of scopes
   */
  public Optional<ImmutableList<String>> getScopesSupported() {
    return Optional.ofNullable(scopesSupported);
  }

  /**
   * The REQUIRED JSON array containing a list of the OAuth 2.0
   * "response_type" values that this OP supports. Dynamic OpenID Providers
   * MUST support the code, id_token, and the token id_token "response_type"
   * values.
   *
   * @return the supported response types
   */
  public ImmutableList<String> getResponseTypesSupported() {
    return responseTypesSupported;
  }

  /**
   * The OPTIONAL JSON array containing a list of the OAuth 2.0
   * "response_mode" values that this OP supports, as specified in OAuth 2.0
   * Multiple Response Type Encoding Practices [OAuth.Responses].  If omitted,
   * the default for Dynamic OpenID Providers is ["query", "fragment"].
   *
   * @return the response modes supported if present
   */
  public Optional<ImmutableList<String>> getResponseModesSupported() {
    return Optional.ofNullable(responseModesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the OAuth 2.0 Grant
   * Type values that this OP supports.  Dynamic OpenID Providers MUST support
   * the authorization_code and implicit Grant Type values and MAY support other
   * Grant Types.  If omitted, the default value is ["authorization_code", "implicit"].
   *
   * @return the grant types supported if present
   */
  public Optional<ImmutableList<String>> getGrantTypesSupported() {
    return Optional.ofNullable(grantTypesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the Authentication
   * Context Class References that this OP supports.
   *
   * @return the supported ACR values if present
   */
  public Optional<ImmutableList<String>> getAcrValuesSupported() {
    return Optional.ofNullable(acrValuesSupported);
  }

  /**
   * The REQUIRED JSON array containing a list of the Subject Identifier
   * types that this OP supports.  Valid types include pairwise and public.
   *
   * @return the supported subject types
   */
  public ImmutableList<String> getSubjectTypesSupported() {
    return subjectTypesSupported;
  }

  /**
   * The REQUIRED JSON array containing a list of the JWS signing
   * algorithms (alg values) supported by the OP for the ID Token to encode the
   * Claims in a JWT.  The algorithm RS256 MUST be included.  The value none
   * MAY be supported, but MUST NOT be used unless the Response Type used
   * returns no ID Token from the Authorization Endpoint (such as when using the
   * Authorization Code Flow).
   *
   * @return the ID Token signing algorithm values supported
   */
  public ImmutableList<String> getIdTokenSigningAlgValuesSupported() {
    return idTokenSigningAlgValuesSupported;
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWE encryption
   * algorithms (alg values) supported by the OP for the ID Token to encode the
   * Claims in a JWT.
   *
   * @return the ID Token encryption algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getIdTokenEncryptionAlgValuesSupported() {
    return Optional.ofNullable(idTokenEncryptionAlgValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWE encryption
   * encoding values (enc values) supported by the OP for the ID Token to encode
   * the Claims in a JWT.
   *
   * @return the ID Token encryption encoding algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getIdTokenEncryptionEncValuesSupported() {
    return Optional.ofNullable(idTokenEncryptionEncValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWS [JWS]
   * signing algorithms (alg values) [JWA] supported by the UserInfo Endpoint to
   * encode the Claims in a JWT.  The value none MAY be included.
   *
   * @return the UserInfo signing algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getUserInfoSigningAlgValuesSupported() {
    return Optional.ofNullable(userInfoSigningAlgValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWE [JWE]
   * encryption algorithms (alg values) [JWA] supported by the UserInfo Endpoint
   * to encode the Claims in a JWT.
   *
   * @return the UserInfo encryption algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getUserInfoEncryptionAlgValuesSupported() {
    return Optional.ofNullable(userInfoEncryptionAlgValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWE
   * encryption algorithms (enc values) [JWA] supported by the UserInfo Endpoint
   * to encode the Claims in a JWT.
   *
   * @return the UserInfo encryption encoding values supported if present
   */
  public Optional<ImmutableList<String>> getUserInfoEncryptionEncValuesSupported() {
    return Optional.ofNullable(userInfoEncryptionEncValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWS signing
   * algorithms (alg values) supported by the OP for Request Objects, which are
   * described in Section 6.1 of OpenID Connect Core 1.0. These algorithms MAY be
   * used both when the Request Object is passed by value (using the request
   * parameter) and when it is passed by reference (using the request_uri
   * parameter). Servers SHOULD support none and RS256.
   *
   * @return the request object signing algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getRequestObjectSigningAlgValuesSupported() {
    return Optional.ofNullable(requestObjectSigningAlgValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWE
   * encryption algorithms (alg values) supported by the OP for Request Objects.
   * These algorithms MAY be used both when the Request Object is passed by value
   * and when it is passed by reference.
   *
   * @return the request object encryption algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getRequestObjectEncryptionAlgValuesSupported() {
    return Optional.ofNullable(requestObjectEncryptionAlgValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWE
   * encryption algorithms (enc values) supported by the OP for Request Objects.
   * These algorithms MAY be used both when the Request Object is passed by value
   * and when it is passed by reference.
   *
   * @return the request object encryption encoding values supported if present
   */
  public Optional<ImmutableList<String>> getRequestObjectEncryptionEncValuesSupported() {
    return Optional.ofNullable(requestObjectEncryptionEncValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of Client
   * Authentication methods supported by this Token Endpoint. The options are
   * client_secret_post, client_secret_basic, client_secret_jwt,
   * private_key_jwt, and none, as described in Section 9 of OpenID Connect
   * Core 1.0. Other authentication methods MAY be defined by extensions. If
   * omitted, the default is client_secret_basic -- the HTTP Basic
   * Authentication Scheme specified in Section 2.3.1 of OAuth 2.0.
   *
   * @return the token endpoint authentication methods supported if present
   */
  public Optional<ImmutableList<String>> getTokenEndpointAuthMethodsSupported() {
    return Optional.ofNullable(tokenEndpointAuthMethodsSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the JWS signing
   * algorithms (alg values) supported by the Token Endpoint for the signature on
   * the JWT used to authenticate the Client at the Token Endpoint for the
   * private_key_jwt and client_secret_jwt authentication method.
   *
   * @return the token endpoint authentication signing algorithm values supported if present
   */
  public Optional<ImmutableList<String>> getTokenEndpointAuthSigningAlgValuesSupported() {
    return Optional.ofNullable(tokenEndpointAuthSigningAlgValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the display
   * parameter values that the OpenID Provider supports.  These values are
   * described in Section 3.1.2.1 of OpenID Connect Core 1.0.
   *
   * @return the supported display values if present
   */
  public Optional<ImmutableList<String>> getDisplayValuesSupported() {
    return Optional.ofNullable(displayValuesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the Claim Types
   * that the OpenID Provider supports.  These Claim Types are described in
   * Section 5.6 of OpenID Connect Core 1.0. Values defined by this
   * specification are normal, aggregated, and distributed. If omitted, the
   * implementation supports only normal Claims.
   *
   * @return the supported claim types if present
   */
  public Optional<ImmutableList<String>> getClaimTypesSupported() {
    return Optional.ofNullable(claimTypesSupported);
  }

  /**
   * The RECOMMENDED JSON array containing a list of the Claim
   * Names of the Claims that the OpenID Provider MAY be able to supply values
   * for.  Note that for privacy or other reasons, this might not be an
   * exhaustive list.
   *
   * @return the supported claims if present
   */
  public Optional<ImmutableList<String>> getClaimsSupported() {
    return Optional.ofNullable(claimsSupported);
  }

  /**
   * The OPTIONAL URI containing information for Developers on
   * using the OpenID Provider. At a minimum, this page should include
   * information about where to find information about Registration and what
   * supported features OAuth 2.0/OpenID Connect features the server has - e.g.
   * grant type, response types, claims passed, scopes accepting, Request
   * Object support, display values, and so forth. Information about available
   * language tags, acr values and vendor extensions may also be described. This
   * URL MAY be a Web Linking [RFC5988] rel="service-documentation" link.
   *
   * @return the service documentation
   */
  public Optional<URI> getServiceDocumentation() {
    return Optional.ofNullable(serviceDocumentation);
  }

  /**
   * The OPTIONAL JSON array containing a list of the languages and
   * scripts supported for values in Claims being returned, represented as a
   * JSON array of BCP47 [RFC5646] language tag values. Not all languages and
   * scripts are necessarily supported for all Claim values.
   *
   * @return the supported claims locales if present
   */
  public Optional<ImmutableList<String>> getClaimsLocalesSupported() {
    return Optional.ofNullable(claimsLocalesSupported);
  }

  /**
   * The OPTIONAL JSON array containing a list of the languages and
   * scripts supported for the user interface, represented as a JSON array of
   * BCP47 [RFC5646] language tag values.
   *
   * @return the supported UI locales if present
   */
  public Optional<ImmutableList<String>> getUiLocalesSupported() {
    return Optional.ofNullable(uiLocalesSupported);
  }

  /**
   * The OPTIONAL Boolean value specifying whether the OP supports
   * use of the claims parameter, with true indicating support. If omitted, the
   * default value is false.
   *
   * @return true if supported, false if not supported, or empty if unspecified
   */
  public Optional<Boolean> getClaimsParameterSupported() {
    return Optional.ofNullable(claimsParameterSupported);
  }

  /**
   * The OPTIONAL Boolean value specifying whether the OP supports
   * use of the request parameter, with true indicating support. If omitted, the
   * default value is false.
   *
   * @return true if supported, false if not supported, or empty if unspecified
   */
  public Optional<Boolean> getRequestParameterSupported() {
    return Optional.ofNullable(requestParameterSupported);
  }

  /**
   * The OPTIONAL Boolean value specifying whether the OP supports
   * use of the request_uri parameter, with true indicating support. If omitted,
   * the default value is true.
   *
   * @return true if supported, false if not supported, or empty if unspecified
   */
  public Optional<Boolean> getRequestUriParameterSupported() {
    return Optional.ofNullable(requestUriParameterSupported);
  }

  /**
   * The OPTIONAL Boolean value specifying whether the OP requires any
   * request_uri values used to be pre-registered using the request_uris
   * registration parameter. Pre-registration is REQUIRED when the value is
   * true. If omitted, the default value is false.
   *
   * @return true if required, false if not required, or empty if unspecified
   */
  public Optional<Boolean> getRequireRequestUriRegistration() {
    return Optional.ofNullable(requireRequestUriRegistration);
  }

  /**
   * The OPTIONAL URI that the relying party can use to
   * determine a user's profile data handling policies. The value of this
   * field MUST point to a valid web page.  The OpenID Provider SHOULD
   * present this web page to the user, if possible, when it requests consent.
   *
   * @return the OP policy URI if present
   */
  public Optional<URI> getOpPolicyUri() {
    return Optional.ofNullable(opPolicyUri);
  }

  /**
   * The OPTIONAL URI that the relying party can use to
   * read the OpenID Provider's terms of service.  The value of this
   * field MUST point to a valid web page.  The OpenID Provider SHOULD
   * present this web page to the user, if possible, when it requests consent.
   *
   * @return the OP TOS URI if present
   */
  public Optional<URI> getOpTosUri() {
    return Optional.ofNullable(opTosUri);
  }

  /**
   * Convenience method for creating a {@link Builder}.
   *
   * @return a new {@link Builder}
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A builder for {@link OIDCProviderMetadata}.
   */
  public static class Builder {

    private String issuer;
    private URI authorizationEndpoint;
    private URI tokenEndpoint;
    private URI userInfoEndpoint;
    private URI jwksUri;
    private URI registrationEndpoint;
    private URI tokenIntrospectionEndpoint;
    private URI checkSessionIframe;
    private URI endSessionEndpoint;
    private ImmutableList<String> scopesSupported;
    private ImmutableList<String> responseTypesSupported;
    /**
     * This is the only field with a builder default. It applies when a caller never sets
     * responseModesSupported. An explicit call with null, such as the one made by
     * GsonAdapter.deserialize when the key is absent, replaces the default. A deserialized
     * document without response_modes_supported therefore yields an empty Optional, not ["query",
     * "fragment"].
     */
    private ImmutableList<String> responseModesSupported = ImmutableList.of("query", "fragment");
    private ImmutableList<String> grantTypesSupported;
    private ImmutableList<String> acrValuesSupported;
    private ImmutableList<String> subjectTypesSupported;
    private ImmutableList<String> idTokenSigningAlgValuesSupported;
    private ImmutableList<String> idTokenEncryptionAlgValuesSupported;
    private ImmutableList<String> idTokenEncryptionEncValuesSupported;
    private ImmutableList<String> userInfoSigningAlgValuesSupported;
    private ImmutableList<String> userInfoEncryptionAlgValuesSupported;
    private ImmutableList<String> userInfoEncryptionEncValuesSupported;
    private ImmutableList<String> requestObjectSigningAlgValuesSupported;
    private ImmutableList<String> requestObjectEncryptionAlgValuesSupported;
    private ImmutableList<String> requestObjectEncryptionEncValuesSupported;
    private ImmutableList<String> tokenEndpointAuthMethodsSupported;
    private ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported;
    private ImmutableList<String> displayValuesSupported;
    private ImmutableList<String> claimTypesSupported;
    private ImmutableList<String> claimsSupported;
    private URI serviceDocumentation;
    private ImmutableList<String> claimsLocalesSupported;
    private ImmutableList<String> uiLocalesSupported;
    private Boolean claimsParameterSupported;
    private Boolean requestParameterSupported;
    private Boolean requestUriParameterSupported;
    private Boolean requireRequestUriRegistration;
    private URI opPolicyUri;
    private URI opTosUri;

    /**
     * This is private so that instances are created only through OIDCProviderMetadata.builder().
     */
    private Builder() {
    }

    /**
     * None of the setters validate their argument. Nulls for required fields are only detected
     * when build() reaches the constructor.
     */
    public Builder issuer(String issuer) {
      this.issuer = issuer;
      return this;
    }

    public Builder authorizationEndpoint(URI authorizationEndpoint) {
      this.authorizationEndpoint = authorizationEndpoint;
      return this;
    }

    public Builder tokenEndpoint(URI tokenEndpoint) {
      this.tokenEndpoint = tokenEndpoint;
      return this;
    }

    public Builder userInfoEndpoint(URI userInfoEndpoint) {
      this.userInfoEndpoint = userInfoEndpoint;
      return this;
    }

    public Builder jwksUri(URI jwksUri) {
      this.jwksUri = jwksUri;
      return this;
    }

    public Builder registrationEndpoint(URI registrationEndpoint) {
      this.registrationEndpoint = registrationEndpoint;
      return this;
    }

    public Builder tokenIntrospectionEndpoint(URI tokenIntrospectionEndpoint) {
      this.tokenIntrospectionEndpoint = tokenIntrospectionEndpoint;
      return this;
    }

    public Builder checkSessionIframe(URI checkSessionIframe) {
      this.checkSessionIframe = checkSessionIframe;
      return this;
    }

    public Builder endSessionEndpoint(URI endSessionEndpoint) {
      this.endSessionEndpoint = endSessionEndpoint;
      return this;
    }

    public Builder scopesSupported(ImmutableList<String> scopesSupported) {
      this.scopesSupported = scopesSupported;
      return this;
    }

    public Builder responseTypesSupported(ImmutableList<String> responseTypesSupported) {
      this.responseTypesSupported = responseTypesSupported;
      return this;
    }

    public Builder responseModesSupported(ImmutableList<String> responseModesSupported) {
      this.responseModesSupported = responseModesSupported;
      return this;
    }

    public Builder grantTypesSupported(ImmutableList<String> grantTypesSupported) {
      this.grantTypesSupported = grantTypesSupported;
      return this;
    }

    public Builder acrValuesSupported(ImmutableList<String> acrValuesSupported) {
      this.acrValuesSupported = acrValuesSupported;
      return this;
    }

    public Builder subjectTypesSupported(ImmutableList<String> subjectTypesSupported) {
      this.subjectTypesSupported = subjectTypesSupported;
      return this;
    }

    public Builder idTokenSigningAlgValuesSupported(ImmutableList<String> idTokenSigningAlgValuesSupported) {
      this.idTokenSigningAlgValuesSupported = idTokenSigningAlgValuesSupported;
      return this;
    }

    public Builder idTokenEncryptionAlgValuesSupported(ImmutableList<String> idTokenEncryptionAlgValuesSupported) {
      this.idTokenEncryptionAlgValuesSupported = idTokenEncryptionAlgValuesSupported;
      return this;
    }

    public Builder idTokenEncryptionEncValuesSupported(ImmutableList<String> idTokenEncryptionEncValuesSupported) {
      this.idTokenEncryptionEncValuesSupported = idTokenEncryptionEncValuesSupported;
      return this;
    }

    public Builder userInfoSigningAlgValuesSupported(ImmutableList<String> userInfoSigningAlgValuesSupported) {
      this.userInfoSigningAlgValuesSupported = userInfoSigningAlgValuesSupported;
      return this;
    }

    public Builder userInfoEncryptionAlgValuesSupported(ImmutableList<String> userInfoEncryptionAlgValuesSupported) {
      this.userInfoEncryptionAlgValuesSupported = userInfoEncryptionAlgValuesSupported;
      return this;
    }

    public Builder userInfoEncryptionEncValuesSupported(ImmutableList<String> userInfoEncryptionEncValuesSupported) {
      this.userInfoEncryptionEncValuesSupported = userInfoEncryptionEncValuesSupported;
      return this;
    }

    public Builder requestObjectSigningAlgValuesSupported(ImmutableList<String> requestObjectSigningAlgValuesSupported) {
      this.requestObjectSigningAlgValuesSupported = requestObjectSigningAlgValuesSupported;
      return this;
    }

    public Builder requestObjectEncryptionAlgValuesSupported(ImmutableList<String> requestObjectEncryptionAlgValuesSupported) {
      this.requestObjectEncryptionAlgValuesSupported = requestObjectEncryptionAlgValuesSupported;
      return this;
    }

    public Builder requestObjectEncryptionEncValuesSupported(ImmutableList<String> requestObjectEncryptionEncValuesSupported) {
      this.requestObjectEncryptionEncValuesSupported = requestObjectEncryptionEncValuesSupported;
      return this;
    }

    public Builder tokenEndpointAuthMethodsSupported(ImmutableList<String> tokenEndpointAuthMethodsSupported) {
      this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
      return this;
    }

    public Builder tokenEndpointAuthSigningAlgValuesSupported(ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported) {
      this.tokenEndpointAuthSigningAlgValuesSupported = tokenEndpointAuthSigningAlgValuesSupported;
      return this;
    }

    public Builder displayValuesSupported(ImmutableList<String> displayValuesSupported) {
      this.displayValuesSupported = displayValuesSupported;
      return this;
    }

    public Builder claimTypesSupported(ImmutableList<String> claimTypesSupported) {
      this.claimTypesSupported = claimTypesSupported;
      return this;
    }

    public Builder claimsSupported(ImmutableList<String> claimsSupported) {
      this.claimsSupported = claimsSupported;
      return this;
    }

    public Builder serviceDocumentation(URI serviceDocumentation) {
      this.serviceDocumentation = serviceDocumentation;
      return this;
    }

    public Builder claimsLocalesSupported(ImmutableList<String> claimsLocalesSupported) {
      this.claimsLocalesSupported = claimsLocalesSupported;
      return this;
    }

    public Builder uiLocalesSupported(ImmutableList<String> uiLocalesSupported) {
      this.uiLocalesSupported = uiLocalesSupported;
      return this;
    }

    public Builder claimsParameterSupported(Boolean claimsParameterSupported) {
      this.claimsParameterSupported = claimsParameterSupported;
      return this;
    }

    public Builder requestParameterSupported(Boolean requestParameterSupported) {
      this.requestParameterSupported = requestParameterSupported;
      return this;
    }

    public Builder requestUriParameterSupported(Boolean requestUriParameterSupported) {
      this.requestUriParameterSupported = requestUriParameterSupported;
      return this;
    }

    public Builder requireRequestUriRegistration(Boolean requireRequestUriRegistration) {
      this.requireRequestUriRegistration = requireRequestUriRegistration;
      return this;
    }

    public Builder opPolicyUri(URI opPolicyUri) {
      this.opPolicyUri = opPolicyUri;
      return this;
    }

    public Builder opTosUri(URI opTosUri) {
      this.opTosUri = opTosUri;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current state, so one builder can be
     * reused or modified after build() without affecting instances already built. This throws
     * NullPointerException if any of the six required values is still unset.
     */
    public OIDCProviderMetadata build() {
      return new OIDCProviderMetadata(
          this.issuer,
          this.authorizationEndpoint,
          this.tokenEndpoint,
          this.userInfoEndpoint,
          this.jwksUri,
          this.registrationEndpoint,
          this.tokenIntrospectionEndpoint,
          this.checkSessionIframe,
          this.endSessionEndpoint,
          this.scopesSupported,
          this.responseTypesSupported,
          this.responseModesSupported,
          this.grantTypesSupported,
          this.acrValuesSupported,
          this.subjectTypesSupported,
          this.idTokenSigningAlgValuesSupported,
          this.idTokenEncryptionAlgValuesSupported,
          this.idTokenEncryptionEncValuesSupported,
          this.userInfoSigningAlgValuesSupported,
          this.userInfoEncryptionAlgValuesSupported,
          this.userInfoEncryptionEncValuesSupported,
          this.requestObjectSigningAlgValuesSupported,
          this.requestObjectEncryptionAlgValuesSupported,
          this.requestObjectEncryptionEncValuesSupported,
          this.tokenEndpointAuthMethodsSupported,
          this.tokenEndpointAuthSigningAlgValuesSupported,
          this.displayValuesSupported,
          this.claimTypesSupported,
          this.claimsSupported,
          this.serviceDocumentation,
          this.claimsLocalesSupported,
          this.uiLocalesSupported,
          this.claimsParameterSupported,
          this.requestParameterSupported,
          this.requestUriParameterSupported,
          this.requireRequestUriRegistration,
          this.opPolicyUri,
          this.opTosUri
      );
    }
  }

  /**
   * A Gson adapter for {@link OIDCProviderMetadata}.
   */
  public static class GsonAdapter
      implements JsonSerializer<OIDCProviderMetadata>, JsonDeserializer<OIDCProviderMetadata> {

    /**
     * These keys are the JSON member names used for both reading and writing. Renaming one changes
     * the wire format in both directions at once.
     */
    private static final String ISSUER_KEY = "issuer";
    private static final String AUTHORIZATION_ENDPOINT_KEY = "authorization_endpoint";
    private static final String JWKS_URI_KEY = "jwks_uri";
    private static final String RESPONSE_TYPES_SUPPORTED_KEY = "response_types_supported";
    private static final String SUBJECT_TYPES_SUPPORTED_KEY = "subject_types_supported";
    private static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_KEY = "id_token_signing_alg_values_supported";
    private static final String TOKEN_ENDPOINT_KEY = "token_endpoint";
    private static final String USERINFO_ENDPOINT_KEY = "userinfo_endpoint";
    private static final String REGISTRATION_ENDPOINT_KEY = "registration_endpoint";
    private static final String TOKEN_INTROSPECTION_ENDPOINT_KEY = "token_introspection_endpoint";
    private static final String CHECK_SESSION_IFRAME_KEY = "check_session_iframe";
    private static final String END_SESSION_ENDPOINT_KEY = "end_session_endpoint";
    private static final String SCOPES_SUPPORTED_KEY = "scopes_supported";
    private static final String RESPONSE_MODES_SUPPORTED_KEY = "response_modes_supported";
    private static final String GRANT_TYPES_SUPPORTED_KEY = "grant_types_supported";
    private static final String ACR_VALUES_SUPPORTED_KEY = "acr_values_supported";
    private static final String ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY = "id_token_encryption_alg_values_supported";
    private static final String ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY = "id_token_encryption_enc_values_supported";
    private static final String USERINFO_SIGNING_ALG_VALUES_SUPPORTED_KEY = "userinfo_signing_alg_values_supported";
    private static final String USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY = "userinfo_encryption_alg_values_supported";
    private static final String USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY = "userinfo_encryption_enc_values_supported";
    private static final String REQUEST_OBJECT_SIGNING_ALG_VALUES_SUPPORTED_KEY = "request_object_signing_alg_values_supported";
    private static final String REQUEST_OBJECT_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY = "request_object_encryption_alg_values_supported";
    private static final String REQUEST_OBJECT_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY = "request_object_encryption_enc_values_supported";
    private static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY = "token_endpoint_auth_methods_supported";
    private static final String TOKEN_ENDPOINT_AUTH_SIGNING_ALG_VALUES_SUPPORTED_KEY = "token_endpoint_auth_signing_alg_values_supported";
    private static final String DISPLAY_VALUES_SUPPORTED_KEY = "display_values_supported";
    private static final String CLAIM_TYPES_SUPPORTED_KEY = "claim_types_supported";
    private static final String CLAIMS_SUPPORTED_KEY = "claims_supported";
    private static final String SERVICE_DOCUMENTATION_KEY = "service_documentation";
    private static final String CLAIMS_LOCALES_SUPPORTED_KEY = "claims_locales_supported";
    private static final String UI_LOCALES_SUPPORTED_KEY = "ui_locales_supported";
    private static final String CLAIMS_PARAMETER_SUPPORTED_KEY = "claims_parameter_supported";
    private static final String REQUEST_PARAMETER_SUPPORTED_KEY = "request_parameter_supported";
    private static final String REQUEST_URI_PARAMETER_SUPPORTED_KEY = "request_uri_parameter_supported";
    private static final String REQUIRE_REQUEST_URI_REGISTRATION_KEY = "require_request_uri_registration";
    private static final String OP_POLICY_URI_KEY = "op_policy_uri";
    private static final String OP_TOS_URI_KEY = "op_tos_uri";

    /**
     * This wrapper concentrates the rule for reading fields. A key counts as present when
     * JsonObject.has is true. Missing required keys and mistyped values surface as runtime
     * exceptions rather than as empty values.
     */
    private static class JsonObjectWrapper {

      private final JsonObject jsonObject;

      private JsonObjectWrapper(JsonObject jsonObject) {
        // This rejects a null object up front. Every lookup below dereferences jsonObject without
        // checking it.
        this.jsonObject = requireNonNull(jsonObject, "jsonObject cannot be null");
      }

      /**
       * This is for required URI keys. A missing key makes get return null, so getAsString throws
       * a NullPointerException. A string that is not a valid URI makes URI.create throw an
       * IllegalArgumentException. Either exception aborts the whole deserialization.
       */
      private URI getURI(String key) {
        String str = jsonObject.get(key).getAsString();
        return URI.create(str);
      }

      /**
       * Absence is decided only by has(). A key that is present is parsed with the same strict
       * rules as getURI, so a malformed optional URI still fails the whole document instead of
       * being skipped. A key present with a JSON null value counts as present and is not treated
       * as absent.
       */
      private Optional<URI> getOptionalURI(String key) {
        return Optional.of(key)
            .filter(jsonObject::has)
            .map(this::getURI);
      }

      /**
       * The value must be a JSON array, and each element must convert with getAsString. Element
       * order is preserved and duplicates are kept. An empty array gives an empty list, not an
       * absent one. A missing key makes getAsJsonArray return null, which then fails on asList().
       */
      private ImmutableList<String> getList(String key) {
        return jsonObject.getAsJsonArray(key).asList().stream()
            .map(JsonElement::getAsString)
            .collect(toImmutableList());
      }

      /**
       * The same presence rule as getOptionalURI applies: only a missing key yields empty, and a
       * present but malformed value throws.
       */
      private Optional<ImmutableList<String>> getOptionalList(String key) {
        return Optional.of(key)
            .filter(jsonObject::has)
            .map(this::getList);
      }

      /**
       * The value is read with getAsBoolean, so the JSON type is not checked strictly here. Only a
       * missing key yields empty, which lets callers distinguish "unspecified" from an explicit
       * false.
       */
      private Optional<Boolean> getOptionalBoolean(String key) {
        return Optional.of(key)
            .filter(jsonObject::has)
            .map(jsonObject::get)
            .map(JsonElement::getAsBoolean);
      }
    }

    /**
     * This builds the metadata from a discovery-style JSON object. A non-object input fails at
     * getAsJsonObject. Required keys are read with throwing accessors, and optional keys go
     * through the Optional helpers and are passed to the builder as null when missing. Unknown
     * keys are ignored. The Type and context arguments are not used.
     */
    @Override
    public OIDCProviderMetadata deserialize(
        JsonElement jsonElement,
        Type type,
        JsonDeserializationContext jsonDeserializationContext
    ) {
      // The wrapper is created from the same object that the issuer lookup reads directly below,
      // so both views always agree.
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      JsonObjectWrapper wrapper = new JsonObjectWrapper(jsonObject);
      // The six required values are read here without fallbacks. A document missing any of them
      // fails before build() is reached: issuer with a NullPointerException from get, and the
      // lists from getList. build() then checks them again for null.
      return OIDCProviderMetadata.builder()
          .issuer(jsonObject.get(ISSUER_KEY).getAsString())
          .authorizationEndpoint(wrapper.getURI(AUTHORIZATION_ENDPOINT_KEY))
          .tokenEndpoint(wrapper.getOptionalURI(TOKEN_ENDPOINT_KEY).orElse(null))
          .userInfoEndpoint(wrapper.getOptionalURI(USERINFO_ENDPOINT_KEY).orElse(null))
          .jwksUri(wrapper.getURI(JWKS_URI_KEY))
          .registrationEndpoint(wrapper.getOptionalURI(REGISTRATION_ENDPOINT_KEY).orElse(null))
          .tokenIntrospectionEndpoint(wrapper.getOptionalURI(TOKEN_INTROSPECTION_ENDPOINT_KEY).orElse(null))
          .checkSessionIframe(wrapper.getOptionalURI(CHECK_SESSION_IFRAME_KEY).orElse(null))
          .endSessionEndpoint(wrapper.getOptionalURI(END_SESSION_ENDPOINT_KEY).orElse(null))
          .scopesSupported(wrapper.getOptionalList(SCOPES_SUPPORTED_KEY).orElse(null))
          .responseTypesSupported(wrapper.getList(RESPONSE_TYPES_SUPPORTED_KEY))
          .responseModesSupported(wrapper.getOptionalList(RESPONSE_MODES_SUPPORTED_KEY).orElse(null))
          .grantTypesSupported(wrapper.getOptionalList(GRANT_TYPES_SUPPORTED_KEY).orElse(null))
          .acrValuesSupported(wrapper.getOptionalList(ACR_VALUES_SUPPORTED_KEY).orElse(null))
          .subjectTypesSupported(wrapper.getList(SUBJECT_TYPES_SUPPORTED_KEY))
          .idTokenSigningAlgValuesSupported(wrapper.getList(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_KEY))
          .idTokenEncryptionAlgValuesSupported(wrapper.getOptionalList(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY).orElse(null))
          .idTokenEncryptionEncValuesSupported(wrapper.getOptionalList(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY).orElse(null))
          .userInfoSigningAlgValuesSupported(wrapper.getOptionalList(USERINFO_SIGNING_ALG_VALUES_SUPPORTED_KEY).orElse(null))
          .userInfoEncryptionAlgValuesSupported(wrapper.getOptionalList(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY).orElse(null))
          .userInfoEncryptionEncValuesSupported(wrapper.getOptionalList(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY).orElse(null))
          .requestObjectSigningAlgValuesSupported(wrapper.getOptionalList(REQUEST_OBJECT_SIGNING_ALG_VALUES_SUPPORTED_KEY).orElse(null))
          .requestObjectEncryptionAlgValuesSupported(wrapper.getOptionalList(REQUEST_OBJECT_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY).orElse(null))
          .requestObjectEncryptionEncValuesSupported(wrapper.getOptionalList(REQUEST_OBJECT_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY).orElse(null))
          .tokenEndpointAuthMethodsSupported(wrapper.getOptionalList(TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY).orElse(null))
          .tokenEndpointAuthSigningAlgValuesSupported(wrapper.getOptionalList(TOKEN_ENDPOINT_AUTH_SIGNING_ALG_VALUES_SUPPORTED_KEY).orElse(null))
          .displayValuesSupported(wrapper.getOptionalList(DISPLAY_VALUES_SUPPORTED_KEY).orElse(null))
          .claimTypesSupported(wrapper.getOptionalList(CLAIM_TYPES_SUPPORTED_KEY).orElse(null))
          .claimsSupported(wrapper.getOptionalList(CLAIMS_SUPPORTED_KEY).orElse(null))
          .serviceDocumentation(wrapper.getOptionalURI(SERVICE_DOCUMENTATION_KEY).orElse(null))
          .claimsLocalesSupported(wrapper.getOptionalList(CLAIMS_LOCALES_SUPPORTED_KEY).orElse(null))
          .uiLocalesSupported(wrapper.getOptionalList(UI_LOCALES_SUPPORTED_KEY).orElse(null))
          .claimsParameterSupported(wrapper.getOptionalBoolean(CLAIMS_PARAMETER_SUPPORTED_KEY).orElse(null))
          .requestParameterSupported(wrapper.getOptionalBoolean(REQUEST_PARAMETER_SUPPORTED_KEY).orElse(null))
          .requestUriParameterSupported(wrapper.getOptionalBoolean(REQUEST_URI_PARAMETER_SUPPORTED_KEY).orElse(null))
          .requireRequestUriRegistration(wrapper.getOptionalBoolean(REQUIRE_REQUEST_URI_REGISTRATION_KEY).orElse(null))
          .opPolicyUri(wrapper.getOptionalURI(OP_POLICY_URI_KEY).orElse(null))
          .opTosUri(wrapper.getOptionalURI(OP_TOS_URI_KEY).orElse(null))
          .build();
    }

    /**
     * This collects into a fresh JsonArray, keeping the iteration order of the collection. For an
     * ImmutableList, the order matches the original JSON array. JsonArray::addAll is only the
     * combiner and would only run for a parallel stream. An empty collection produces an empty
     * JSON array, so an empty list is written as [] rather than being omitted.
     */
    private static JsonArray toJsonArray(Collection<String> collection) {
      return collection.stream()
          .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * This writes the inverse of deserialize(). Required values are always written. Optional
     * values are written only when present, so a value read as absent stays absent after a round
     * trip, and an empty list stays []. The properties are added in this fixed order. The Type and
     * context arguments are not used.
     */
    @Override
    public JsonElement serialize(
        OIDCProviderMetadata oidcProviderMetadata,
        Type type,
        JsonSerializationContext jsonSerializationContext
    ) {
      JsonObject jsonObject = new JsonObject();
      // This is written unconditionally because the constructor guarantees that issuer is
      // non-null.
      jsonObject.addProperty(ISSUER_KEY, oidcProviderMetadata.getIssuer());
      // URIs are written with toString(), which gives back a string that URI.create in getURI
      // accepts when reading it again.
      jsonObject.addProperty(AUTHORIZATION_ENDPOINT_KEY, oidcProviderMetadata.getAuthorizationEndpoint().toString());
      oidcProviderMetadata.getTokenEndpoint()
          .map(URI::toString)
          .ifPresent(tokenEndpoint -> jsonObject.addProperty(TOKEN_ENDPOINT_KEY, tokenEndpoint));
      oidcProviderMetadata.getUserInfoEndpoint()
          .map(URI::toString)
          .ifPresent(userInfoEndpoint -> jsonObject.addProperty(USERINFO_ENDPOINT_KEY, userInfoEndpoint));
      // jwksUri is required, so it is written directly rather than through an Optional like the
      // endpoints around it.
      jsonObject.addProperty(JWKS_URI_KEY, oidcProviderMetadata.getJwksUri().toString());
      oidcProviderMetadata.getRegistrationEndpoint()
          .map(URI::toString)
          .ifPresent(registrationEndpoint -> jsonObject.addProperty(REGISTRATION_ENDPOINT_KEY, registrationEndpoint));
      oidcProviderMetadata.getTokenIntrospectionEndpoint()
          .map(URI::toString)
          .ifPresent(tokenIntrospectionEndpoint -> jsonObject.addProperty(TOKEN_INTROSPECTION_ENDPOINT_KEY, tokenIntrospectionEndpoint));
      oidcProviderMetadata.getCheckSessionIframe()
          .map(URI::toString)
          .ifPresent(checkSessionIframe -> jsonObject.addProperty(CHECK_SESSION_IFRAME_KEY, checkSessionIframe));
      oidcProviderMetadata.getEndSessionEndpoint()
          .map(URI::toString)
          .ifPresent(endSessionEndpoint -> jsonObject.addProperty(END_SESSION_ENDPOINT_KEY, endSessionEndpoint));
      oidcProviderMetadata.getScopesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(scopesSupported -> jsonObject.add(SCOPES_SUPPORTED_KEY, scopesSupported));
      // This is written unconditionally. The constructor's non-null check on
      // responseTypesSupported is what keeps toJsonArray from being handed null here.
      jsonObject.add(RESPONSE_TYPES_SUPPORTED_KEY, toJsonArray(oidcProviderMetadata.getResponseTypesSupported()));
      // This is only written when present. An instance built with the builder default emits
      // ["query", "fragment"] explicitly, while one deserialized without the key emits nothing.
      oidcProviderMetadata.getResponseModesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(responseModesSupported -> jsonObject.add(RESPONSE_MODES_SUPPORTED_KEY, responseModesSupported));
      oidcProviderMetadata.getGrantTypesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(grantTypesSupported -> jsonObject.add(GRANT_TYPES_SUPPORTED_KEY, grantTypesSupported));
      oidcProviderMetadata.getAcrValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(acrValuesSupported -> jsonObject.add(ACR_VALUES_SUPPORTED_KEY, acrValuesSupported));
      // Subject types and ID token signing algorithms are required, so both are always written as
      // arrays, even when empty.
      jsonObject.add(SUBJECT_TYPES_SUPPORTED_KEY, toJsonArray(oidcProviderMetadata.getSubjectTypesSupported()));
      jsonObject.add(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_KEY, toJsonArray(oidcProviderMetadata.getIdTokenSigningAlgValuesSupported()));
      oidcProviderMetadata.getIdTokenEncryptionAlgValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(idTokenEncryptionAlgValuesSupported -> jsonObject.add(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY, idTokenEncryptionAlgValuesSupported));
      oidcProviderMetadata.getIdTokenEncryptionEncValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(idTokenEncryptionEncValuesSupported -> jsonObject.add(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY, idTokenEncryptionEncValuesSupported));
      oidcProviderMetadata.getUserInfoSigningAlgValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(userInfoSigningAlgValuesSupported -> jsonObject.add(USERINFO_SIGNING_ALG_VALUES_SUPPORTED_KEY, userInfoSigningAlgValuesSupported));
      oidcProviderMetadata.getUserInfoEncryptionAlgValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(userInfoEncryptionAlgValuesSupported -> jsonObject.add(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY, userInfoEncryptionAlgValuesSupported));
      oidcProviderMetadata.getUserInfoEncryptionEncValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(userInfoEncryptionEncValuesSupported -> jsonObject.add(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY, userInfoEncryptionEncValuesSupported));
      oidcProviderMetadata.getRequestObjectSigningAlgValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(requestObjectSigningAlgValuesSupported -> jsonObject.add(REQUEST_OBJECT_SIGNING_ALG_VALUES_SUPPORTED_KEY, requestObjectSigningAlgValuesSupported));
      oidcProviderMetadata.getRequestObjectEncryptionAlgValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(requestObjectEncryptionAlgValuesSupported -> jsonObject.add(REQUEST_OBJECT_ENCRYPTION_ALG_VALUES_SUPPORTED_KEY, requestObjectEncryptionAlgValuesSupported));
      oidcProviderMetadata.getRequestObjectEncryptionEncValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(requestObjectEncryptionEncValuesSupported -> jsonObject.add(REQUEST_OBJECT_ENCRYPTION_ENC_VALUES_SUPPORTED_KEY, requestObjectEncryptionEncValuesSupported));
      oidcProviderMetadata.getTokenEndpointAuthMethodsSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(tokenEndpointAuthMethodsSupported -> jsonObject.add(TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY, tokenEndpointAuthMethodsSupported));
      oidcProviderMetadata.getTokenEndpointAuthSigningAlgValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(tokenEndpointAuthSigningAlgValuesSupported -> jsonObject.add(TOKEN_ENDPOINT_AUTH_SIGNING_ALG_VALUES_SUPPORTED_KEY, tokenEndpointAuthSigningAlgValuesSupported));
      oidcProviderMetadata.getDisplayValuesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(displayValuesSupported -> jsonObject.add(DISPLAY_VALUES_SUPPORTED_KEY, displayValuesSupported));
      oidcProviderMetadata.getClaimTypesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(claimTypesSupported -> jsonObject.add(CLAIM_TYPES_SUPPORTED_KEY, claimTypesSupported));
      oidcProviderMetadata.getClaimsSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(claimsSupported -> jsonObject.add(CLAIMS_SUPPORTED_KEY, claimsSupported));
      oidcProviderMetadata.getServiceDocumentation()
          .map(URI::toString)
          .ifPresent(serviceDocumentation -> jsonObject.addProperty(SERVICE_DOCUMENTATION_KEY, serviceDocumentation));
      oidcProviderMetadata.getClaimsLocalesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(claimsLocalesSupported -> jsonObject.add(CLAIMS_LOCALES_SUPPORTED_KEY, claimsLocalesSupported));
      oidcProviderMetadata.getUiLocalesSupported()
          .map(GsonAdapter::toJsonArray)
          .ifPresent(uiLocalesSupported -> jsonObject.add(UI_LOCALES_SUPPORTED_KEY, uiLocalesSupported));
      // Booleans are written as JSON booleans, not strings, so getOptionalBoolean reads the same
      // value back. An explicit false is written. Only an empty Optional omits the key, which
      // preserves the difference between false and unspecified.
      oidcProviderMetadata.getClaimsParameterSupported()
          .ifPresent(claimsParameterSupported -> jsonObject.addProperty(CLAIMS_PARAMETER_SUPPORTED_KEY, claimsParameterSupported));
      oidcProviderMetadata.getRequestParameterSupported()
          .ifPresent(requestParameterSupported -> jsonObject.addProperty(REQUEST_PARAMETER_SUPPORTED_KEY, requestParameterSupported));
      oidcProviderMetadata.getRequestUriParameterSupported()
          .ifPresent(requestUriParameterSupported -> jsonObject.addProperty(REQUEST_URI_PARAMETER_SUPPORTED_KEY, requestUriParameterSupported));
      oidcProviderMetadata.getRequireRequestUriRegistration()
          .ifPresent(requireRequestUriRegistration -> jsonObject.addProperty(REQUIRE_REQUEST_URI_REGISTRATION_KEY, requireRequestUriRegistration));
      oidcProviderMetadata.getOpPolicyUri()
          .map(URI::toString)
          .ifPresent(opPolicyUri -> jsonObject.addProperty(OP_POLICY_URI_KEY, opPolicyUri));
      oidcProviderMetadata.getOpTosUri()
          .map(URI::toString)
          .ifPresent(opTosUri -> jsonObject.addProperty(OP_TOS_URI_KEY, opTosUri));

      // Keys not modelled by this class are never emitted, so any extra members in a source
      // document are lost across a deserialize and serialize round trip.
      return jsonObject;
    }
  }
}
