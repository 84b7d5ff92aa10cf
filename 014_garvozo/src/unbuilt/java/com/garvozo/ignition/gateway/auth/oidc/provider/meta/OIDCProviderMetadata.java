package com.garvozo.ignition.gateway.auth.oidc.provider.meta;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class representing metadata of the OpenID provider.
 */
public class OIDCProviderMetadata {
    /**
     * Single shared instance with the adapter registered, so fromJson and any serialization of
     * this type go through GsonAdapter rather than reflective field mapping.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(OIDCProviderMetadata.class, new GsonAdapter())
            .create();

    @Nonnull
    private final String issuer;
    @Nonnull
    private final URI authorizationEndpoint;
    @Nullable
    private final URI tokenEndpoint;
    @Nullable
    private final URI userInfoEndpoint;
    @Nonnull
    private final URI jwksUri;
    @Nullable
    private final URI registrationEndpoint;
    @Nullable
    private final URI tokenIntrospectionEndpoint;
    @Nullable
    private final URI checkSessionIframe;
    @Nullable
    private final URI endSessionEndpoint;

    /**
     * ImmutableList keeps callers of the getters from changing the stored lists.
     */
    @Nullable
    private final ImmutableList<String> scopesSupported;
    @Nonnull
    private final ImmutableList<String> responseTypesSupported;
    @Nullable
    private final ImmutableList<String> responseModesSupported;
    @Nullable
    private final ImmutableList<String> grantTypesSupported;
    @Nullable
    private final ImmutableList<String> acrValuesSupported;

    @Nonnull
    private final ImmutableList<String> subjectTypesSupported;
    @Nonnull
    private final ImmutableList<String> idTokenSigningAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> idTokenEncryptionAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> idTokenEncryptionEncValuesSupported;
    @Nullable
    private final ImmutableList<String> userInfoSigningAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> userInfoEncryptionAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> userInfoEncryptionEncValuesSupported;
    @Nullable
    private final ImmutableList<String> requestObjectSigningAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> requestObjectEncryptionAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> requestObjectEncryptionEncValuesSupported;
    @Nullable
    private final ImmutableList<String> tokenEndpointAuthMethodsSupported;
    @Nullable
    private final ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported;
    @Nullable
    private final ImmutableList<String> displayValuesSupported;
    @Nullable
    private final ImmutableList<String> claimTypesSupported;
    @Nullable
    private final ImmutableList<String> claimsSupported;
    @Nullable
    private final URI serviceDocumentation;
    @Nullable
    private final ImmutableList<String> claimsLocalesSupported;
    @Nullable
    private final ImmutableList<String> uiLocalesSupported;
    /**
     * Boxed Boolean so that "not advertised" (null) is distinct from an explicit false.
     */
    @Nullable
    private final Boolean claimsParameterSupported;
    @Nullable
    private final Boolean requestParameterSupported;
    @Nullable
    private final Boolean requestUriParameterSupported;
    @Nullable
    private final Boolean requireRequestUriRegistration;
    @Nullable
    private final URI opPolicyUri;
    @Nullable
    private final URI opTosUri;

    /**
     * Private so that instances come only from Builder.build(), which checks the required values.
     * The arguments are stored as given, without copying or validation.
     */
    private OIDCProviderMetadata(@Nonnull String issuer,
                                 @Nonnull URI authorizationEndpoint,
                                 @Nullable URI tokenEndpoint,
                                 @Nullable URI userInfoEndpoint,
                                 @Nonnull URI jwksUri,
                                 @Nullable URI registrationEndpoint,
                                 @Nullable URI tokenIntrospectionEndpoint,
                                 @Nullable URI checkSessionIframe,
                                 @Nullable URI endSessionEndpoint,
                                 @Nullable ImmutableList<String> scopesSupported,
                                 @Nonnull ImmutableList<String> responseTypesSupported,
                                 @Nullable ImmutableList<String> responseModesSupported,
                                 @Nullable ImmutableList<String> grantTypesSupported,
                                 @Nullable ImmutableList<String> acrValuesSupported,
                                 @Nonnull ImmutableList<String> subjectTypesSupported,
                                 @Nonnull ImmutableList<String> idTokenSigningAlgValuesSupported,
                                 @Nullable ImmutableList<String> idTokenEncryptionAlgValuesSupported,
                                 @Nullable ImmutableList<String> idTokenEncryptionEncValuesSupported,
                                 @Nullable ImmutableList<String> userInfoSigningAlgValuesSupported,
                                 @Nullable ImmutableList<String> userInfoEncryptionAlgValuesSupported,
                                 @Nullable ImmutableList<String> userInfoEncryptionEncValuesSupported,
                                 @Nullable ImmutableList<String> requestObjectSigningAlgValuesSupported,
                                 @Nullable ImmutableList<String> requestObjectEncryptionAlgValuesSupported,
                                 @Nullable ImmutableList<String> requestObjectEncryptionEncValuesSupported,
                                 @Nullable ImmutableList<String> tokenEndpointAuthMethodsSupported,
                                 @Nullable ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported,
                                 @Nullable ImmutableList<String> displayValuesSupported,
                                 @Nullable ImmutableList<String> claimTypesSupported,
                                 @Nullable ImmutableList<String> claimsSupported,
                                 @Nullable URI serviceDocumentation,
                                 @Nullable ImmutableList<String> claimsLocalesSupported,
                                 @Nullable ImmutableList<String> uiLocalesSupported,
                                 @Nullable Boolean claimsParameterSupported,
                                 @Nullable Boolean requestParameterSupported,
                                 @Nullable Boolean requestUriParameterSupported,
                                 @Nullable Boolean requireRequestUriRegistration,
                                 @Nullable URI opPolicyUri,
                                 @Nullable URI opTosUri) {
        this.issuer = issuer;
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.userInfoEndpoint = userInfoEndpoint;
        this.jwksUri = jwksUri;
        this.registrationEndpoint = registrationEndpoint;
        this.tokenIntrospectionEndpoint = tokenIntrospectionEndpoint;
        this.checkSessionIframe = checkSessionIframe;
        this.endSessionEndpoint = endSessionEndpoint;
        this.scopesSupported = scopesSupported;
        this.responseTypesSupported = responseTypesSupported;
        this.responseModesSupported = responseModesSupported;
        this.grantTypesSupported = grantTypesSupported;
        this.acrValuesSupported = acrValuesSupported;
        this.subjectTypesSupported = subjectTypesSupported;
        this.idTokenSigningAlgValuesSupported = idTokenSigningAlgValuesSupported;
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
     * Gets URL that the OpenID Provider asserts as its Issuer Identifier.
     *
     * @return URL that the OpenID Provider asserts as its Issuer Identifier
     */
    @Nonnull
    public String getIssuer() {
        return issuer;
    }

    /**
     * Gets URL of the authorization endpoint.
     *
     * @return URL of the authorization endpoint
     */
    @Nonnull
    public URI getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    /**
     * Gets URL of the token endpoint.
     *
     * @return URL of the token endpoint
     */
    @Nonnull
    public Optional<URI> getTokenEndpoint() {
        // Empty when the document has no "token_endpoint" key.
        return Optional.ofNullable(tokenEndpoint);
    }

    /**
     * Gets URL of the UserInfo endpoint.
     *
     * @return URL of the UserInfo endpoint
     */
    @Nonnull
    public Optional<URI> getUserInfoEndpoint() {
        return Optional.ofNullable(userInfoEndpoint);
    }

    /**
     * Gets URL of the JSON Web Key set document or of the document of containing a certificate or certificate chain for the service.
     *
     * @return URL of the JSON Web Key set document or of the document of containing a certificate or certificate chain for the service
     */
    @Nonnull
    public URI getJwksUri() {
        return jwksUri;
    }

    /**
     * Gets URL of the Dynamic Registration endpoint.
     *
     * @return URL of the Dynamic Registration endpoint
     */
    @Nonnull
    public Optional<URI> getRegistrationEndpoint() {
        return Optional.ofNullable(registrationEndpoint);
    }

    /**
     * Gets URL of the OAuth 2.0 Token Introspection endpoint.
     *
     * @return URL of the OAuth 2.0 Token Introspection endpoint
     */
    @Nonnull
    public Optional<URI> getTokenIntrospectionEndpoint() {
        return Optional.ofNullable(tokenIntrospectionEndpoint);
    }

    /**
     * Gets URL of an OP iframe, that supports cross-origin communications for session state information with the RP client, using the HTML5 postMessage API.
     *
     * @return session OP iFrame endpoint
     */
    @Nonnull
    public Optional<URI> getCheckSessionIframe() {
        return Optional.ofNullable(checkSessionIframe);
    }

    /**
     * Gets URL of an OP Logout Endpoint that will cause an end-user to be logged out of the OP.
     *
     * @return session OP endpoint
     */
    @Nonnull
    public Optional<URI> getEndSessionEndpoint() {
        return Optional.ofNullable(endSessionEndpoint);
    }

    /**
     * Gets JSON array containing a list of the OAuth 2.0 {@code scope} values that this server supports.
     *
     * @return JSON array containing a list of the OAuth 2.0 {@code scope} values that this server supports
     */
    @Nonnull
    public Optional<ImmutableList<String>> getScopesSupported() {
        return Optional.ofNullable(scopesSupported);
    }

    /**
     * Gets JSON array containing a list of the OAuth 2.0 {@code response_type} values that this OP supports.
     *
     * @return JSON array containing a list of the OAuth 2.0 {@code response_type} values that this OP supports
     */
    @Nonnull
    public ImmutableList<String> getResponseTypesSupported() {
        // Never null for instances made through build().
        return responseTypesSupported;
    }

    /**
     * Gets JSON array containing a list of the OAuth 2.0 {@code response_mode} values that this OP supports.
     *
     * @return JSON array containing a list of the OAuth 2.0 {@code response_mode} values that this OP supports
     */
    @Nonnull
    public Optional<ImmutableList<String>> getResponseModesSupported() {
        return Optional.ofNullable(responseModesSupported);
    }

    /**
     * Gets JSON array containing a list of the OAuth 2.0 {@code grant_type} values that this OP supports.
     *
     * @return JSON array containing a list of the OAuth 2.0 {@code grant_type} values that this OP supports
     */
    @Nonnull
    public Optional<ImmutableList<String>> getGrantTypesSupported() {
        return Optional.ofNullable(grantTypesSupported);
    }

    /**
     * Gets JSON array containing a list of the Authentication Context Class References that this OP supports.
     *
     * @return JSON array containing a list of the Authentication Context Class References that this OP supports
     */
    @Nonnull
    public Optional<ImmutableList<String>> getAcrValuesSupported() {
        return Optional.ofNullable(acrValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the subject identifier types that this OP supports.
     *
     * @return JSON array containing a list of the subject identifier types that this OP supports
     */
    @Nonnull
    public ImmutableList<String> getSubjectTypesSupported() {
        return subjectTypesSupported;
    }

    /**
     * Gets JSON array containing a list of the JWS signing algorithms (alg values) supported by the OP for the ID Token to encode the Claims in a JWT.
     *
     * @return JSON array containing a list of the JWS signing algorithms (alg values) supported by the OP for the ID Token to encode the Claims in a JWT
     */
    @Nonnull
    public ImmutableList<String> getIdTokenSigningAlgValuesSupported() {
        return idTokenSigningAlgValuesSupported;
    }

    /**
     * Gets JSON array containing a list of the JWE encryption algorithms (alg values) supported by the OP for the ID Token to encode the Claims in a JWT.
     *
     * @return JSON array containing a list of the JWE encryption algorithms (alg values) supported by the OP for the ID Token to encode the Claims in a JWT
     */
    @Nonnull
    public Optional<ImmutableList<String>> getIdTokenEncryptionAlgValuesSupported() {
        return Optional.ofNullable(idTokenEncryptionAlgValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWE encryption algorithms (enc values) supported by the OP for the ID Token to encode the Claims in a JWT.
     *
     * @return JSON array containing a list of the JWE encryption algorithms (enc values) supported by the OP for the ID Token to encode the Claims in a JWT
     */
    @Nonnull
    public Optional<ImmutableList<String>> getIdTokenEncryptionEncValuesSupported() {
        return Optional.ofNullable(idTokenEncryptionEncValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWS signing algorithms (alg values) supported by the UserInfo Endpoint to encode the Claims in a JWT.
     *
     * @return JSON array containing a list of the JWS signing algorithms (alg values) supported by the UserInfo Endpoint to encode the Claims in a JWT
     */
    @Nonnull
    public Optional<ImmutableList<String>> getUserInfoSigningAlgValuesSupported() {
        return Optional.ofNullable(userInfoSigningAlgValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWE encryption algorithms (alg values) supported by the UserInfo Endpoint to encode the Claims in a JWT.
     *
     * @return JSON array containing a list of the JWE encryption algorithms (alg values) supported by the UserInfo Endpoint to encode the Claims in a JWT
     */
    @Nonnull
    public Optional<ImmutableList<String>> getUserInfoEncryptionAlgValuesSupported() {
        return Optional.ofNullable(userInfoEncryptionAlgValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWE encryption algorithms (enc values) supported by the UserInfo Endpoint to encode the Claims in a JWT.
     *
     * @return JSON array containing a list of the JWE encryption algorithms (enc values) supported by the UserInfo Endpoint to encode the Claims in a JWT
     */
    @Nonnull
    public Optional<ImmutableList<String>> getUserInfoEncryptionEncValuesSupported() {
        return Optional.ofNullable(userInfoEncryptionEncValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWS signing algorithms (alg values) supported by the OP for Request Objects.
     *
     * @return JSON array containing a list of the JWS signing algorithms (alg values) supported by the OP for Request Objects
     */
    @Nonnull
    public Optional<ImmutableList<String>> getRequestObjectSigningAlgValuesSupported() {
        return Optional.ofNullable(requestObjectSigningAlgValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWE encryption algorithms (alg values) supported by the OP for Request Objects.
     *
     * @return JSON array containing a list of the JWE encryption algorithms (alg values) supported by the OP for Request Objects
     */
    @Nonnull
    public Optional<ImmutableList<String>> getRequestObjectEncryptionAlgValuesSupported() {
        return Optional.ofNullable(requestObjectEncryptionAlgValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the JWE encryption algorithms (enc values) supported by the OP for Request Objects.
     *
     * @return JSON array containing a list of the JWE encryption algorithms (enc values) supported by the OP for Request Objects
     */
    @Nonnull
    public Optional<ImmutableList<String>> getRequestObjectEncryptionEncValuesSupported() {
        return Optional.ofNullable(requestObjectEncryptionEncValuesSupported);
    }

    /**
     * Gets JSON array containing a list of Client Authentication methods supported by this Token Endpoint.
     *
     * @return JSON array containing a list of Client Authentication methods supported by this Token Endpoint
     */
    @Nonnull
    public Optional<ImmutableList<String>> getTokenEndpointAuthMethodsSupported() {
        return Optional.ofNullable(tokenEndpointAuthMethodsSupported);
    }

    /**
     * Gets JSON array containing a list of the JWS signing algorithms (alg values) supported by the Token Endpoint for the signature on the JWT used to authenticate the Client at the Token Endpoint.
     *
     * @return JSON array containing a list of the JWS signing algorithms (alg values) supported by the Token Endpoint for the signature on the JWT used to authenticate the Client at the Token Endpoint
     */
    @Nonnull
    public Optional<ImmutableList<String>> getTokenEndpointAuthSigningAlgValuesSupported() {
        return Optional.ofNullable(tokenEndpointAuthSigningAlgValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the {@code display} parameter values that this OP supports.
     *
     * @return JSON array containing a list of the {@code display} parameter values that this OP supports
     */
    @Nonnull
    public Optional<ImmutableList<String>> getDisplayValuesSupported() {
        return Optional.ofNullable(displayValuesSupported);
    }

    /**
     * Gets JSON array containing a list of the Claim Types that this OP supports.
     *
     * @return JSON array containing a list of the Claim Types that this OP supports
     */
    @Nonnull
    public Optional<ImmutableList<String>> getClaimTypesSupported() {
        return Optional.ofNullable(claimTypesSupported);
    }

    /**
     * Gets JSON array containing a list of the Claim Names of the Claims that the OpenID Provider MAY be able to supply values for.
     *
     * @return JSON array containing a list of the Claim Names of the Claims that the OpenID Provider MAY be able to supply values for
     */
    @Nonnull
    public Optional<ImmutableList<String>> getClaimsSupported() {
        return Optional.ofNullable(claimsSupported);
    }

    /**
     * Gets URL that the server at the issuer location provides human-readable information about the service.
     *
     * @return URL that the server at the issuer location provides human-readable information about the service
     */
    @Nonnull
    public Optional<URI> getServiceDocumentation() {
        return Optional.ofNullable(serviceDocumentation);
    }

    /**
     * Gets JSON array containing a list of the languages and scripts supported for the values in Claims being returned.
     *
     * @return JSON array containing a list of the languages and scripts supported for the values in Claims being returned
     */
    @Nonnull
    public Optional<ImmutableList<String>> getClaimsLocalesSupported() {
        return Optional.ofNullable(claimsLocalesSupported);
    }

    /**
     * Gets JSON array containing a list of the languages and scripts supported for the user interface.
     *
     * @return JSON array containing a list of the languages and scripts supported for the user interface
     */
    @Nonnull
    public Optional<ImmutableList<String>> getUiLocalesSupported() {
        return Optional.ofNullable(uiLocalesSupported);
    }

    /**
     * Gets providers support of the claims parameter.
     *
     * @return providers support of the claims parameter
     */
    @Nonnull
    public Optional<Boolean> getClaimsParameterSupported() {
        return Optional.ofNullable(claimsParameterSupported);
    }

    /**
     * Gets providers support of the request parameter.
     *
     * @return providers support of the request parameter
     */
    @Nonnull
    public Optional<Boolean> getRequestParameterSupported() {
        return Optional.ofNullable(requestParameterSupported);
    }

    /**
     * Gets providers support of the {@code request_uri} parameter.
     *
     * @return providers support of the {@code request_uri} parameter
     */
    @Nonnull
    public Optional<Boolean> getRequestUriParameterSupported() {
        return Optional.ofNullable(requestUriParameterSupported);
    }

    /**
     * Gets whether the OP requires any {@code request_uri} values used to be pre-registered using the {@code request_uris} registration parameter or not.
     *
     * @return whether the OP requires any {@code request_uri} values used to be pre-registered using the {@code request_uris} registration parameter or not
     */
    @Nonnull
    public Optional<Boolean> getRequireRequestUriRegistration() {
        return Optional.ofNullable(requireRequestUriRegistration);
    }

    /**
     * Gets URL that the OP provides to the person registering the Client to read about the OP's requirements on how the Relying Party can use the data provided by the OP.
     *
     * @return URL that the OP provides to the person registering the Client to read about the OP's requirements on how the Relying Party can use the data provided by the OP
     */
    @Nonnull
    public Optional<URI> getOpPolicyUri() {
        return Optional.ofNullable(opPolicyUri);
    }

    /**
     * Gets URL that the OP provides to the person registering the Client to read about OP's terms of service.
     *
     * @return URL that the OP provides to the person registering the Client to read about OP's terms of service
     */
    @Nonnull
    public Optional<URI> getOpTosUri() {
        return Optional.ofNullable(opTosUri);
    }

    /**
     * Deserializes an instance of {@link OIDCProviderMetadata} from a {@link Reader}.
     *
     * @param reader JSON reader
     * @return an OpenID Provider metadata instance
     */
    @Nonnull
    public static OIDCProviderMetadata fromJson(@Nonnull Reader reader) {
        // Parse failures from the adapter propagate as runtime exceptions; no value is returned
        // for malformed or incomplete input.
        return GSON.fromJson(reader, OIDCProviderMetadata.class);
    }

    /**
     * Gets a builder for {@link OIDCProviderMetadata}.
     *
     * @return an instance of {@link Builder}
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and not thread-safe. Setters replace the previous value, and passing null to an
     * optional setter clears it. build() can be called repeatedly, and each call makes a new
     * instance from the current state.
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
         * Default used only when the builder setter is never called. The deserializer always calls
         * the setter and passes null when the key is absent, so parsed metadata without
         * "response_modes_supported" ends up with no response modes, not this default.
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
         * Obtain through OIDCProviderMetadata.builder().
         */
        private Builder() {
        }

        @Nonnull
        public Builder issuer(@Nonnull String issuer) {
            this.issuer = issuer;
            return this;
        }

        @Nonnull
        public Builder authorizationEndpoint(@Nonnull URI authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        @Nonnull
        public Builder tokenEndpoint(@Nullable URI tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        @Nonnull
        public Builder userInfoEndpoint(@Nullable URI userInfoEndpoint) {
            this.userInfoEndpoint = userInfoEndpoint;
            return this;
        }

        @Nonnull
        public Builder jwksUri(@Nonnull URI jwksUri) {
            this.jwksUri = jwksUri;
            return this;
        }

        @Nonnull
        public Builder registrationEndpoint(@Nullable URI registrationEndpoint) {
            this.registrationEndpoint = registrationEndpoint;
            return this;
        }

        @Nonnull
        public Builder tokenIntrospectionEndpoint(@Nullable URI tokenIntrospectionEndpoint) {
            this.tokenIntrospectionEndpoint = tokenIntrospectionEndpoint;
            return this;
        }

        @Nonnull
        public Builder checkSessionIframe(@Nullable URI checkSessionIframe) {
            this.checkSessionIframe = checkSessionIframe;
            return this;
        }

        @Nonnull
        public Builder endSessionEndpoint(@Nullable URI endSessionEndpoint) {
            this.endSessionEndpoint = endSessionEndpoint;
            return this;
        }

        @Nonnull
        public Builder scopesSupported(@Nullable ImmutableList<String> scopesSupported) {
            this.scopesSupported = scopesSupported;
            return this;
        }

        @Nonnull
        public Builder responseTypesSupported(@Nonnull ImmutableList<String> responseTypesSupported) {
            this.responseTypesSupported = responseTypesSupported;
            return this;
        }

        @Nonnull
        public Builder responseModesSupported(@Nullable ImmutableList<String> responseModesSupported) {
            this.responseModesSupported = responseModesSupported;
            return this;
        }

        @Nonnull
        public Builder grantTypesSupported(@Nullable ImmutableList<String> grantTypesSupported) {
            this.grantTypesSupported = grantTypesSupported;
            return this;
        }

        @Nonnull
        public Builder acrValuesSupported(@Nullable ImmutableList<String> acrValuesSupported) {
            this.acrValuesSupported = acrValuesSupported;
            return this;
        }

        @Nonnull
        public Builder subjectTypesSupported(@Nonnull ImmutableList<String> subjectTypesSupported) {
            this.subjectTypesSupported = subjectTypesSupported;
            return this;
        }

        @Nonnull
        public Builder idTokenSigningAlgValuesSupported(@Nonnull ImmutableList<String> idTokenSigningAlgValuesSupported) {
            this.idTokenSigningAlgValuesSupported = idTokenSigningAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder idTokenEncryptionAlgValuesSupported(@Nullable ImmutableList<String> idTokenEncryptionAlgValuesSupported) {
            this.idTokenEncryptionAlgValuesSupported = idTokenEncryptionAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder idTokenEncryptionEncValuesSupported(@Nullable ImmutableList<String> idTokenEncryptionEncValuesSupported) {
            this.idTokenEncryptionEncValuesSupported = idTokenEncryptionEncValuesSupported;
            return this;
        }

        @Nonnull
        public Builder userInfoSigningAlgValuesSupported(@Nullable ImmutableList<String> userInfoSigningAlgValuesSupported) {
            this.userInfoSigningAlgValuesSupported = userInfoSigningAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder userInfoEncryptionAlgValuesSupported(@Nullable ImmutableList<String> userInfoEncryptionAlgValuesSupported) {
            this.userInfoEncryptionAlgValuesSupported = userInfoEncryptionAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder userInfoEncryptionEncValuesSupported(@Nullable ImmutableList<String> userInfoEncryptionEncValuesSupported) {
            this.userInfoEncryptionEncValuesSupported = userInfoEncryptionEncValuesSupported;
            return this;
        }

        @Nonnull
        public Builder requestObjectSigningAlgValuesSupported(@Nullable ImmutableList<String> requestObjectSigningAlgValuesSupported) {
            this.requestObjectSigningAlgValuesSupported = requestObjectSigningAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder requestObjectEncryptionAlgValuesSupported(@Nullable ImmutableList<String> requestObjectEncryptionAlgValuesSupported) {
            this.requestObjectEncryptionAlgValuesSupported = requestObjectEncryptionAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder requestObjectEncryptionEncValuesSupported(@Nullable ImmutableList<String> requestObjectEncryptionEncValuesSupported) {
            this.requestObjectEncryptionEncValuesSupported = requestObjectEncryptionEncValuesSupported;
            return this;
        }

        @Nonnull
        public Builder tokenEndpointAuthMethodsSupported(@Nullable ImmutableList<String> tokenEndpointAuthMethodsSupported) {
            this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
            return this;
        }

        @Nonnull
        public Builder tokenEndpointAuthSigningAlgValuesSupported(@Nullable ImmutableList<String> tokenEndpointAuthSigningAlgValuesSupported) {
            this.tokenEndpointAuthSigningAlgValuesSupported = tokenEndpointAuthSigningAlgValuesSupported;
            return this;
        }

        @Nonnull
        public Builder displayValuesSupported(@Nullable ImmutableList<String> displayValuesSupported) {
            this.displayValuesSupported = displayValuesSupported;
            return this;
        }

        @Nonnull
        public Builder claimTypesSupported(@Nullable ImmutableList<String> claimTypesSupported) {
            this.claimTypesSupported = claimTypesSupported;
            return this;
        }

        @Nonnull
        public Builder claimsSupported(@Nullable ImmutableList<String> claimsSupported) {
            this.claimsSupported = claimsSupported;
            return this;
        }

        @Nonnull
        public Builder serviceDocumentation(@Nullable URI serviceDocumentation) {
            this.serviceDocumentation = serviceDocumentation;
            return this;
        }

        @Nonnull
        public Builder claimsLocalesSupported(@Nullable ImmutableList<String> claimsLocalesSupported) {
            this.claimsLocalesSupported = claimsLocalesSupported;
            return this;
        }

        @Nonnull
        public Builder uiLocalesSupported(@Nullable ImmutableList<String> uiLocalesSupported) {
            this.uiLocalesSupported = uiLocalesSupported;
            return this;
        }

        @Nonnull
        public Builder claimsParameterSupported(@Nullable Boolean claimsParameterSupported) {
            this.claimsParameterSupported = claimsParameterSupported;
            return this;
        }

        @Nonnull
        public Builder requestParameterSupported(@Nullable Boolean requestParameterSupported) {
            this.requestParameterSupported = requestParameterSupported;
            return this;
        }

        @Nonnull
        public Builder requestUriParameterSupported(@Nullable Boolean requestUriParameterSupported) {
            this.requestUriParameterSupported = requestUriParameterSupported;
            return this;
        }

        @Nonnull
        public Builder requireRequestUriRegistration(@Nullable Boolean requireRequestUriRegistration) {
            this.requireRequestUriRegistration = requireRequestUriRegistration;
            return this;
        }

        @Nonnull
        public Builder opPolicyUri(@Nullable URI opPolicyUri) {
            this.opPolicyUri = opPolicyUri;
            return this;
        }

        @Nonnull
        public Builder opTosUri(@Nullable URI opTosUri) {
            this.opTosUri = opTosUri;
            return this;
        }

        /**
         * Throws IllegalArgumentException naming the first missing required value. Optional values
         * may stay null.
         */
        @Nonnull
        public OIDCProviderMetadata build() {
            // These six checks are the only enforcement of the @Nonnull fields. The private
            // constructor does not check its arguments, so every instance must come from build()
            // for the non-Optional getters to never return null.
            Preconditions.checkArgument(issuer != null, "Issuer cannot be null");
            Preconditions.checkArgument(authorizationEndpoint != null, "Authorization endpoint cannot be null");
            Preconditions.checkArgument(jwksUri != null, "Json Web Keys URI cannot be null");
            Preconditions.checkArgument(responseTypesSupported != null, "Supported list of response types cannot be null");
            Preconditions.checkArgument(subjectTypesSupported != null, "Supported list of subject types cannot be null");
            Preconditions.checkArgument(idTokenSigningAlgValuesSupported != null, "Supported list of ID token signing algorithm values cannot be null");

            return new OIDCProviderMetadata(
                    issuer,
                    authorizationEndpoint,
                    tokenEndpoint,
                    userInfoEndpoint,
                    jwksUri,
                    registrationEndpoint,
                    tokenIntrospectionEndpoint,
                    checkSessionIframe,
                    endSessionEndpoint,
                    scopesSupported,
                    responseTypesSupported,
                    responseModesSupported,
                    grantTypesSupported,
                    acrValuesSupported,
                    subjectTypesSupported,
                    idTokenSigningAlgValuesSupported,
                    idTokenEncryptionAlgValuesSupported,
                    idTokenEncryptionEncValuesSupported,
                    userInfoSigningAlgValuesSupported,
                    userInfoEncryptionAlgValuesSupported,
                    userInfoEncryptionEncValuesSupported,
                    requestObjectSigningAlgValuesSupported,
                    requestObjectEncryptionAlgValuesSupported,
                    requestObjectEncryptionEncValuesSupported,
                    tokenEndpointAuthMethodsSupported,
                    tokenEndpointAuthSigningAlgValuesSupported,
                    displayValuesSupported,
                    claimTypesSupported,
                    claimsSupported,
                    serviceDocumentation,
                    claimsLocalesSupported,
                    uiLocalesSupported,
                    claimsParameterSupported,
                    requestParameterSupported,
                    requestUriParameterSupported,
                    requireRequestUriRegistration,
                    opPolicyUri,
                    opTosUri
            );
        }
    }

    /**
     * Maps between the snake_case JSON keys below and the builder or getter of each field. Adding
     * a field means adding a key constant, a builder line in deserialize and a write in serialize,
     * or the field will not round-trip.
     */
    public static class GsonAdapter implements JsonSerializer<OIDCProviderMetadata>, JsonDeserializer<OIDCProviderMetadata> {
        /**
         * Keys that deserialize reads without a presence check; a missing one fails parsing.
         */
        private static final String ISSUER_KEY = "issuer";
        private static final String AUTHORIZATION_ENDPOINT_KEY = "authorization_endpoint";
        private static final String JWKS_URI_KEY = "jwks_uri";
        private static final String RESPONSE_TYPES_SUPPORTED_KEY = "response_types_supported";
        private static final String SUBJECT_TYPES_SUPPORTED_KEY = "subject_types_supported";
        private static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_KEY = "id_token_signing_alg_values_supported";

        /**
         * Optional keys; absence maps to null in the builder and to Optional.empty() in the
         * getters.
         */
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
         * Holds the parsed object so that the same key lookups are not repeated across many
         * fields.
         */
        private static class JsonObjectWrapper {
            private final JsonObject jsonObject;

            private JsonObjectWrapper(@Nonnull JsonObject jsonObject) {
                this.jsonObject = jsonObject;
            }

            @Nonnull
            private URI getURI(@Nonnull String key) {
                try {
                    // A missing key makes get() return null, and calling getAsString() on it
                    // throws a NullPointerException, not a JsonParseException. Only malformed URI
                    // text is turned into a JsonParseException.
                    return new URI(jsonObject.get(key).getAsString());
                } catch (URISyntaxException e) {
                    throw new JsonParseException(e);
                }
            }

            @Nonnull
            private Optional<URI> getOptionalURI(@Nonnull String key) {
                // This only checks that the key is present. A key whose value is JSON null still
                // goes to getURI, and getAsString() on that null value throws.
                return jsonObject.has(key) ? Optional.of(getURI(key)) : Optional.empty();
            }

            @Nonnull
            private ImmutableList<String> getList(@Nonnull String key) {
                // Each element must be a JSON primitive. Nested arrays or objects make
                // getAsString() throw. Element order and duplicates are kept, so ["a", "a"] gives
                // a list of two.
                return StreamSupport.stream(jsonObject.get(key).getAsJsonArray().spliterator(), false)
                        .map(JsonElement::getAsString)
                        .collect(ImmutableList.toImmutableList());
            }

            @Nonnull
            private Optional<ImmutableList<String>> getOptionalList(@Nonnull String key) {
                // Absent key gives empty; a present but empty array gives an empty list, not
                // Optional.empty(). The two cases stay distinct after serialize.
                return jsonObject.has(key) ? Optional.of(getList(key)) : Optional.empty();
            }

            @Nonnull
            private Optional<Boolean> getOptionalBoolean(@Nonnull String key) {
                // getAsBoolean() on a string primitive follows Boolean.parseBoolean, so "yes"
                // reads as false instead of failing.
                return jsonObject.has(key) ? Optional.of(jsonObject.get(key).getAsBoolean()) : Optional.empty();
            }
        }

        @Nonnull
        @Override
        public OIDCProviderMetadata deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // Throws IllegalStateException if the top-level JSON is not an object, for example an
            // array or a string.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonObjectWrapper wrapper = new JsonObjectWrapper(jsonObject);

            // Required keys use getURI or getList directly, so a missing key throws from JSON
            // access before build() runs. The Preconditions in build() therefore only catch
            // missing values when the builder is used by hand.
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
         * Three-argument collect: JsonArray::new supplies the container, add appends each string,
         * and addAll merges partial arrays. The merge step only matters for parallel streams, and
         * this stream is sequential.
         */
        @Nonnull
        private static JsonArray toJsonArray(@Nonnull Collection<String> collection) {
            return collection.stream()
                    .collect(JsonArray::new,
                            JsonArray::add,
                            JsonArray::addAll);
        }

        @Nonnull
        @Override
        public JsonElement serialize(OIDCProviderMetadata oidcProviderMetadata, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ISSUER_KEY, oidcProviderMetadata.getIssuer());
            // URI.toString() gives back the original string form, so parsing then serializing
            // keeps the URI text as written.
            jsonObject.addProperty(AUTHORIZATION_ENDPOINT_KEY, oidcProviderMetadata.getAuthorizationEndpoint().toString());
            oidcProviderMetadata.getTokenEndpoint()
                    .map(URI::toString)
                    .ifPresent(tokenEndpoint -> jsonObject.addProperty(TOKEN_ENDPOINT_KEY, tokenEndpoint));
            oidcProviderMetadata.getUserInfoEndpoint()
                    .map(URI::toString)
                    .ifPresent(userInfoEndpoint -> jsonObject.addProperty(USERINFO_ENDPOINT_KEY, userInfoEndpoint));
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
            // Required lists are added unconditionally; their getters are non-Optional and build()
            // guarantees they are non-null.
            jsonObject.add(RESPONSE_TYPES_SUPPORTED_KEY, toJsonArray(oidcProviderMetadata.getResponseTypesSupported()));
            oidcProviderMetadata.getResponseModesSupported()
                    .map(GsonAdapter::toJsonArray)
                    .ifPresent(responseModesSupported -> jsonObject.add(RESPONSE_MODES_SUPPORTED_KEY, responseModesSupported));
            oidcProviderMetadata.getGrantTypesSupported()
                    .map(GsonAdapter::toJsonArray)
                    .ifPresent(grantTypesSupported -> jsonObject.add(GRANT_TYPES_SUPPORTED_KEY, grantTypesSupported));
            oidcProviderMetadata.getAcrValuesSupported()
                    .map(GsonAdapter::toJsonArray)
                    .ifPresent(acrValuesSupported -> jsonObject.add(ACR_VALUES_SUPPORTED_KEY, acrValuesSupported));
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
            // Boolean values are written as JSON booleans, matching what getAsBoolean() reads
            // back.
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
            return jsonObject;
        }
    }
}
