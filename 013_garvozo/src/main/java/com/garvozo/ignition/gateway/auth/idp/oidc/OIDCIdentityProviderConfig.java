/*
 * Holds an immutable OpenID Connect identity provider configuration and converts it to and from
 * JSON. Values are collected on the mutable Builder, and build() hands them to the private
 * constructor. The constructor rejects nulls for the required settings and keeps the optional ones
 * as nullable fields exposed through Optional getters. GsonAdapter writes required keys
 * unconditionally and optional keys only when present, and reads the same layout back.
 * MigrationGsonAdapter reads an older layout with other key names and re-encrypts its client
 * secret, while getJsonSchema describes the current layout and customizeGson registers the
 * adapters that GsonAdapter's context calls rely on.
 */
package com.garvozo.ignition.gateway.auth.idp.oidc;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeySchemas;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeySetGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

/**
 * The configuration for an Identity Provider that supports the OIDC protocol for web-based
 * authentication.
 */
public class OIDCIdentityProviderConfig {

    /**
     * JSON property names for the current layout. serialize, deserialize and getJsonSchema all use
     * these, and MigrationGsonAdapter reuses the ones it shares with the older layout, so renaming
     * one changes the key on every one of those paths at once.
     */
    static final String CLIENT_ID_PROP = "clientId";

    static final String CLIENT_SECRET_PROP = "clientSecret";

    static final String AUTHORIZATION_ENDPOINT_PROP = "authorizationEndpoint";

    static final String AUTHORIZATION_RESPONSE_MODE_PROP = "authorizationResponseMode";

    static final String TOKEN_ENDPOINT_PROP = "tokenEndpoint";

    static final String END_SESSION_ENDPOINT_PROP = "endSessionEndpoint";

    static final String JSON_WEB_KEYS_ENDPOINT_PROP = "jsonWebKeysEndpoint";

    static final String JSON_WEB_KEYS_ENDPOINT_ENABLED_PROP = "jsonWebKeysEndpointEnabled";

    static final String USER_INFO_ENDPOINT_PROP = "userInfoEndpoint";

    static final String USER_INFO_REQUEST_METHOD_PROP = "userInfoRequestMethod";

    static final String PROVIDER_ID_PROP = "providerId";

    static final String PROVIDER_KEYS_PROP = "providerKeys";

    static final String ALLOWED_ID_TOKEN_SIGNING_ALGORITHMS_PROP = "allowedIdTokenSigningAlgorithms";

    static final String SCOPE_PROP = "scope";

    static final String HTTP_POST_LOGOUT_ENABLED_PROP = "httpPostLogoutEnabled";

    /**
     * The unique ID of an application within the IdP to which sign-in requests are made.
     */
    private final String clientId;

    /**
     * The shared secret known by both the IdP and the relying party to verify the authenticity of
     * sign-in requests.
     */
    private final SecretConfig clientSecret;

    /**
     * The URI at the IdP to which web browsers must submit authorization requests
     */
    private final URI authorizationEndpoint;

    /**
     * The additional parameter of the Authorization Request response mode.
     * By default is not present.
     */
    private final OIDCAuthorizationResponseMode authorizationResponseMode;

    /**
     * The URI at the IdP to which the relying party will make requests for access tokens obtained by
     * exchanging authorization codes
     */
    private final URI tokenEndpoint;

    /**
     * The URI at the IdP to which the relying party must submit end session requests.
     */
    private final URI endSessionEndpoint;

    /**
     * The URI that refers to a JSON Web Key Set [JWK].
     */
    private final URI jsonWebKeysEndpoint;

    /**
     * Whether the relying party will attempt to download the IdP's keys from the
     * {@link #jsonWebKeysEndpoint} (i.e. "use JWKS URI")
     */
    private final boolean jsonWebKeysEndpointEnabled;

    /**
     * The URI at the IdP to which the relying party must make a request to obtain information about
     * the authenticated user
     */
    private final URI userInfoEndpoint;

    /** The HTTP request method the relying party must use to make Userinfo Requests. */
    private final OIDCUserInfoRequestMethod userInfoRequestMethod;

    /**
     * A human-readable identifier for the IdP provider instance. This is checked against the issuer
     * claim of an authentication attempt to ensure the proper IdP was used.
     */
    private final String providerId;

    /**
     * The keys used by the IdP to sign JWTs. This is used to verify the signature of ID tokens
     * created by the IdP.
     */
    private final JsonWebKeySet providerKeys;

    /**
     * The signing algorithms allowed by the IdP to sign the ID tokens.
     */
    private final ImmutableList<String> allowedIdTokenSigningAlgorithms;

    /**
     * The supported values for the scope parameter allowed by the IdP. Scope values specifies what
     * access privileges are being requested for Access tokens.
     */
    private final ImmutableList<String> scope;

    /**
     * Whether the IdP logout endpoint will be called by the relying party via an HTTP POST.
     */
    private final Boolean httpPostLogoutEnabled;

    static {
        // Runs once when the class is initialized, so this bundle registration happens before
        // getJsonSchema reaches BundleUtil.i18n through title and description.
        BundleUtil.get().addBundle(OIDCIdentityProviderConfig.class);
    }

    /**
     * Private so that instances come only from Builder.build(). clientId, clientSecret,
     * authorizationEndpoint, tokenEndpoint, userInfoRequestMethod, providerId, providerKeys,
     * allowedIdTokenSigningAlgorithms and scope must be non-null, and a null one raises
     * NullPointerException with the message shown. The remaining arguments may be null.
     */
    private OIDCIdentityProviderConfig(
        String clientId,
        SecretConfig clientSecret,
        URI authorizationEndpoint,
        OIDCAuthorizationResponseMode authorizationResponseMode,
        URI tokenEndpoint,
        URI endSessionEndpoint,
        URI jsonWebKeysEndpoint,
        boolean jsonWebKeysEndpointEnabled,
        URI userInfoEndpoint,
        OIDCUserInfoRequestMethod userInfoRequestMethod,
        String providerId,
        JsonWebKeySet providerKeys,
        ImmutableList<String> allowedIdTokenSigningAlgorithms,
        ImmutableList<String> scope,
        Boolean httpPostLogoutEnabled
    ) {
        // The checks run in field order, so when several required values are missing the exception
        // names only the first one, for example clientId before clientSecret.
        this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
        this.clientSecret = Objects.requireNonNull(clientSecret, "clientSecret cannot be null");
        this.authorizationEndpoint =
            Objects.requireNonNull(authorizationEndpoint, "authorizationEndpoint cannot be null");
        // Not checked: a null response mode is allowed and is reported as an empty Optional by
        // getAuthorizationResponseMode.
        this.authorizationResponseMode = authorizationResponseMode;
        this.tokenEndpoint = Objects.requireNonNull(tokenEndpoint, "tokenEndpoint cannot be null");
        // endSessionEndpoint, jsonWebKeysEndpoint and userInfoEndpoint are optional and stay null
        // when unset; their getters wrap them with Optional.ofNullable.
        this.endSessionEndpoint = endSessionEndpoint;
        this.jsonWebKeysEndpoint = jsonWebKeysEndpoint;
        // Primitive boolean, so it needs no null check; the Builder supplies true when it is never
        // set.
        this.jsonWebKeysEndpointEnabled = jsonWebKeysEndpointEnabled;
        this.userInfoEndpoint = userInfoEndpoint;
        this.userInfoRequestMethod =
            Objects.requireNonNull(userInfoRequestMethod, "userInfoRequestMethod cannot be null");
        this.providerId = Objects.requireNonNull(providerId, "providerId cannot be null");
        // The null check runs first, so a missing key set fails with its own message before
        // JsonWebKeyUtils.deepCopy is reached; the field then holds whatever deepCopy returns.
        this.providerKeys =
            JsonWebKeyUtils.deepCopy(Objects.requireNonNull(providerKeys, "providerKeys cannot be null"));
        // Only null is rejected, so an empty list passes. Being ImmutableList, the stored lists
        // cannot be modified through this object.
        this.allowedIdTokenSigningAlgorithms =
            Objects.requireNonNull(
                allowedIdTokenSigningAlgorithms,
                "allowedIdTokenSigningAlgorithms cannot be null"
            );
        this.scope = Objects.requireNonNull(scope, "scope cannot be null");
        // Boxed Boolean, so three states are kept: true, false, and null for unset. equals and
        // hashCode treat null as its own value, and serialize omits the key when it is null.
        this.httpPostLogoutEnabled = httpPostLogoutEnabled;
    }

    /**
     * Gets the client ID of this OIDC configuration instance, which is issued by the IdP.
     *
     * @return the client ID of this OIDC configuration instance
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Gets the client secret of this OIDC configuration instance, which is shared with the IdP.
     *
     * @return the client secret of this OIDC configuration instance
     */
    public SecretConfig getClientSecret() {
        return clientSecret;
    }

    /**
     * Gets the URI of the authorization endpoint of the IdP to which authorization requests can be made.
     *
     * @return the URI of the authorization endpoint of the IdP
     */
    public URI getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    /**
     * Gets the value of the authorization response mode, when exists, specifying how the IdP
     * should return the authorization response to the client.
     *
     * @return the authorization response mode
     */
    public Optional<OIDCAuthorizationResponseMode> getAuthorizationResponseMode() {
        return Optional.ofNullable(authorizationResponseMode);
    }

    /**
     * Gets the URI of the token endpoint of the IdP to which requests can be made to exchange authorization codes for ID tokens.
     *
     * @return the URI of the token endpoint of the IdP
     */
    public URI getTokenEndpoint() {
        return tokenEndpoint;
    }

    /**
     * Gets the URI of the end session endpoint of the IdP, when exists, to which logout requests can
     * be directed.
     *
     * @return the URI of the end session endpoint of the IdP
     */
    public Optional<URI> getEndSessionEndpoint() {
        return Optional.ofNullable(endSessionEndpoint);
    }

    /**
     * Gets the URI of the JSON Web Key Set (JWKS) of the IdP, when exists, that contains the public
     * keys used to verify the signatures of the ID tokens.
     *
     * @return the URI of the JWKS endpoint of the IdP
     */
    public Optional<URI> getJsonWebKeysEndpoint() {
        return Optional.ofNullable(jsonWebKeysEndpoint);
    }

    /**
     * Indicates whether the JSON Web Key Set (JWKS) endpoint is enabled.
     *
     * @return true if the JWKS endpoint is enabled, otherwise false
     */
    public boolean isJsonWebKeysEndpointEnabled() {
        return jsonWebKeysEndpointEnabled;
    }

    /**
     * Gets the URI of the OpenID Connect UserInfo endpoint of the IdP, when exists, from which it is
     * possible to obtain claims about the authenticated user
     *
     * @return the URI of the UserInfo endpoint of the IdP
     */
    public Optional<URI> getUserInfoEndpoint() {
        return Optional.ofNullable(userInfoEndpoint);
    }

    /**
     * Gets the HTTP request method the oidc client must use to make UserInfo requests.
     *
     * @return the HTTP request method the oidc client must use to make UserInfo requests
     */
    public OIDCUserInfoRequestMethod getUserInfoRequestMethod() {
        return userInfoRequestMethod;
    }

    /**
     * Gets the ID of the IdP provider. This ID must match the "iss" claim in an ID token that the IdP issues.
     *
     * @return the IdP provider ID
     */
    public String getProviderId() {
        return providerId;
    }

    /**
     * Returns a {@link JsonWebKeySet} instance containing the provider's keys. This method
     * performs a deep copy to ensure the caller can modify the returned value without impacting
     * the member field in this class.
     *
     * @return a {@link JsonWebKeySet} instance containing the provider's keys
     */
    public JsonWebKeySet getProviderKeys() {
        // Unlike the other getters, this returns the result of JsonWebKeyUtils.deepCopy rather
        // than the field itself; Builder(config) and serialize both receive that result.
        return JsonWebKeyUtils.deepCopy(providerKeys);
    }

    /**
     * Gets the list of the signing algorithms that the IdP uses to sign ID tokens.
     *
     * @return the IdP's ID token signing algorithms
     */
    public ImmutableList<String> getAllowedIdTokenSigningAlgorithms() {
        return allowedIdTokenSigningAlgorithms;
    }

    /**
     * Gets the list of the supported values for the scope parameter allowed by the IdP.
     *
     * @return the IdP's allowed scope
     */
    public ImmutableList<String> getScope() {
        return scope;
    }

    /**
     * Indicates whether an IdP logout endpoint will be called by the relying party via an HTTP POST, when exists.
     *
     * @return the end session request method
     */
    public Optional<Boolean> getHttpPostLogoutEnabled() {
        // Empty when the value was never set, which is distinct from Optional.of(false).
        return Optional.ofNullable(httpPostLogoutEnabled);
    }

    /**
     * Compares every field. Enums use == because each constant is a single instance, and the
     * nullable fields go through Objects.equals, so two nulls count as equal. Lists compare
     * element by element in order, so the same scopes in a different order are unequal.
     */
    @Override
    public boolean equals(Object o) {
        // Same reference returns early, before either key set is rendered to JSON.
        if (this == o)
            return true;
        // getClass comparison instead of instanceof means an instance of a subclass is never equal
        // to an instance of this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;

        OIDCIdentityProviderConfig that = (OIDCIdentityProviderConfig) o;
        // && stops at the first mismatch, so the toJson calls on both key sets run only when every
        // earlier field already matches.
        return jsonWebKeysEndpointEnabled == that.jsonWebKeysEndpointEnabled
            && Objects.equals(clientId, that.clientId)
            && Objects.equals(clientSecret, that.clientSecret)
            && Objects.equals(authorizationEndpoint, that.authorizationEndpoint)
            && authorizationResponseMode == that.authorizationResponseMode
            && Objects.equals(tokenEndpoint, that.tokenEndpoint)
            && Objects.equals(endSessionEndpoint, that.endSessionEndpoint)
            && Objects.equals(jsonWebKeysEndpoint, that.jsonWebKeysEndpoint)
            && Objects.equals(userInfoEndpoint, that.userInfoEndpoint)
            && userInfoRequestMethod == that.userInfoRequestMethod
            && Objects.equals(providerId, that.providerId)
            // JsonWebKeySet does not implement equals, so the provider keys are compared by
            // their JSON form.
            && Objects.equals(providerKeys.toJson(), that.providerKeys.toJson())
            && Objects.equals(
                allowedIdTokenSigningAlgorithms,
                that.allowedIdTokenSigningAlgorithms
            )
            && Objects.equals(scope, that.scope)
            && Objects.equals(httpPostLogoutEnabled, that.httpPostLogoutEnabled);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, including providerKeys in JSON form, so
        // equal configs produce equal hash codes. Nothing is cached, so toJson runs on every call.
        return Objects.hash(
            clientId,
            clientSecret,
            authorizationEndpoint,
            authorizationResponseMode,
            tokenEndpoint,
            endSessionEndpoint,
            jsonWebKeysEndpoint,
            jsonWebKeysEndpointEnabled,
            userInfoEndpoint,
            userInfoRequestMethod,
            providerId,
            // JsonWebKeySet does not implement hashCode, so the provider keys are hashed by
            // their JSON form.
            providerKeys.toJson(),
            allowedIdTokenSigningAlgorithms,
            scope,
            httpPostLogoutEnabled
        );
    }

    @Override
    public String toString() {
        // Each field appears through its own toString, and unset optional fields print as null.
        // Only clientId and providerId are wrapped in single quotes.
        return "OIDCIdentityProviderConfig{"
            + "clientId='"
            + clientId
            + '\''
            + ", clientSecret="
            + clientSecret
            + ", authorizationEndpoint="
            + authorizationEndpoint
            + ", authorizationResponseMode="
            + authorizationResponseMode
            + ", tokenEndpoint="
            + tokenEndpoint
            + ", endSessionEndpoint="
            + endSessionEndpoint
            + ", jsonWebKeysEndpoint="
            + jsonWebKeysEndpoint
            + ", jsonWebKeysEndpointEnabled="
            + jsonWebKeysEndpointEnabled
            + ", userInfoEndpoint="
            + userInfoEndpoint
            + ", userInfoRequestMethod="
            + userInfoRequestMethod
            + ", providerId='"
            + providerId
            + '\''
            + ", providerKeys="
            + providerKeys
            + ", allowedIdTokenSigningAlgorithms="
            + allowedIdTokenSigningAlgorithms
            + ", scope="
            + scope
            + ", httpPostLogoutEnabled="
            + httpPostLogoutEnabled
            + '}';
    }

    /**
     * Mutable collector for the constructor's arguments. The setters do no validation, so a
     * missing required value surfaces only when build() calls the constructor.
     */
    public static class Builder {

        private String clientId;

        private SecretConfig clientSecret;

        private URI authorizationEndpoint;

        private OIDCAuthorizationResponseMode authorizationResponseMode;

        private URI tokenEndpoint;

        private URI endSessionEndpoint;

        private URI jsonWebKeysEndpoint;

        /**
         * Defaults to true, so configs built without setJsonWebKeysEndpointEnabled(false) have key
         * download enabled. Both deserializers set the flag explicitly either way.
         */
        private boolean jsonWebKeysEndpointEnabled = true;

        private URI userInfoEndpoint;

        /**
         * Defaults to POST, so callers that never set the method still pass the constructor's null
         * check for it.
         */
        private OIDCUserInfoRequestMethod userInfoRequestMethod = OIDCUserInfoRequestMethod.POST;

        private String providerId;

        private JsonWebKeySet providerKeys;

        private ImmutableList<String> allowedIdTokenSigningAlgorithms;

        private ImmutableList<String> scope;

        private Boolean httpPostLogoutEnabled;

        /**
         * Every field starts null except the two defaults above; callers reach this through
         * builder().
         */
        private Builder() {
            // Do nothing - use OIDCIdentityProviderConfig.builder()
        }

        /**
         * Seeds every field from an existing config, so that one value can be changed while the
         * rest are kept. Optional getters are unwrapped with orElse(null), so an absent value
         * stays null in the copy. The lists are shared as returned, since ImmutableList cannot
         * change.
         */
        private Builder(OIDCIdentityProviderConfig config) {
            this.clientId = config.getClientId();
            this.clientSecret = config.getClientSecret();
            this.authorizationEndpoint = config.getAuthorizationEndpoint();
            this.authorizationResponseMode = config.getAuthorizationResponseMode().orElse(null);
            this.tokenEndpoint = config.getTokenEndpoint();
            this.endSessionEndpoint = config.getEndSessionEndpoint().orElse(null);
            this.jsonWebKeysEndpoint = config.getJsonWebKeysEndpoint().orElse(null);
            this.jsonWebKeysEndpointEnabled = config.isJsonWebKeysEndpointEnabled();
            this.userInfoEndpoint = config.getUserInfoEndpoint().orElse(null);
            this.userInfoRequestMethod = config.getUserInfoRequestMethod();
            this.providerId = config.getProviderId();
            // Goes through getProviderKeys, which returns the deepCopy result; build() passes it
            // through deepCopy again in the constructor.
            this.providerKeys = config.getProviderKeys();
            this.allowedIdTokenSigningAlgorithms = config.getAllowedIdTokenSigningAlgorithms();
            this.scope = config.getScope();
            this.httpPostLogoutEnabled = config.getHttpPostLogoutEnabled().orElse(null);
        }

        /**
         * Each setter stores its argument, null included, and returns this for chaining, as in
         * builder().setClientId("app").setScope(scopes).build().
         */
        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(SecretConfig clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setAuthorizationEndpoint(URI authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        public Builder setAuthorizationResponseMode(OIDCAuthorizationResponseMode authorizationResponseMode) {
            this.authorizationResponseMode = authorizationResponseMode;
            return this;
        }

        public Builder setTokenEndpoint(URI tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        public Builder setEndSessionEndpoint(URI endSessionEndpoint) {
            this.endSessionEndpoint = endSessionEndpoint;
            return this;
        }

        public Builder setJsonWebKeysEndpoint(URI jsonWebKeysEndpoint) {
            this.jsonWebKeysEndpoint = jsonWebKeysEndpoint;
            return this;
        }

        public Builder setJsonWebKeysEndpointEnabled(boolean jsonWebKeysEndpointEnabled) {
            this.jsonWebKeysEndpointEnabled = jsonWebKeysEndpointEnabled;
            return this;
        }

        public Builder setUserInfoEndpoint(URI userInfoEndpoint) {
            this.userInfoEndpoint = userInfoEndpoint;
            return this;
        }

        public Builder setUserInfoRequestMethod(OIDCUserInfoRequestMethod userInfoRequestMethod) {
            this.userInfoRequestMethod = userInfoRequestMethod;
            return this;
        }

        public Builder setProviderId(String providerId) {
            this.providerId = providerId;
            return this;
        }

        /**
         * The reference is stored unchanged. JsonWebKeyUtils.deepCopy is applied only when build()
         * runs the constructor, so changes made to the set between this call and build() are
         * carried into the config.
         */
        public Builder setProviderKeys(JsonWebKeySet providerKeys) {
            this.providerKeys = providerKeys;
            return this;
        }

        public Builder setAllowedIdTokenSigningAlgorithms(ImmutableList<String> allowedIdTokenSigningAlgorithms) {
            this.allowedIdTokenSigningAlgorithms = allowedIdTokenSigningAlgorithms;
            return this;
        }

        public Builder setScope(ImmutableList<String> scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Passing null returns the setting to unset, and serialize then omits the key.
         */
        public Builder setHttpPostLogoutEnabled(Boolean httpPostLogoutEnabled) {
            this.httpPostLogoutEnabled = httpPostLogoutEnabled;
            return this;
        }

        /**
         * Can be called more than once; each call constructs a new config from the current field
         * values. It throws NullPointerException if a required value is still null.
         */
        public OIDCIdentityProviderConfig build() {
            return new OIDCIdentityProviderConfig(
                    clientId,
                    clientSecret,
                    authorizationEndpoint,
                    authorizationResponseMode,
                    tokenEndpoint,
                    endSessionEndpoint,
                    jsonWebKeysEndpoint,
                    jsonWebKeysEndpointEnabled,
                    userInfoEndpoint,
                    userInfoRequestMethod,
                    providerId,
                    providerKeys,
                    allowedIdTokenSigningAlgorithms,
                    scope,
                    httpPostLogoutEnabled
            );
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(OIDCIdentityProviderConfig config) {
        return new Builder(config);
    }

    /**
     * Shortcut for builder(this). A typical use is config.toBuilder().setScope(newScope).build(),
     * which leaves the original untouched because its fields are final.
     */
    public Builder toBuilder() {
        return builder(this);
    }

    /**
     * Gson adapter for the current JSON layout. Nested SecretConfig and JsonWebKeySet values, and
     * the enums, are delegated to the Gson context, so the adapters that customizeGson registers
     * must be on the same Gson instance.
     */
    public static class GsonAdapter
        implements JsonSerializer<OIDCIdentityProviderConfig>, JsonDeserializer<OIDCIdentityProviderConfig> {

        /**
         * Reads each property into a local, then feeds them all through the Builder so that the
         * constructor's null checks apply to the result. Required keys are read with
         * readRequiredProperty. Optional keys use readProperty, whose empty Optional falls back to
         * null.
         */
        @Override
        public OIDCIdentityProviderConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {

            // getAsString on a JSON number returns its text, so a numeric clientId is accepted and
            // kept as a string.
            String clientId =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    CLIENT_ID_PROP,
                    element -> element.getAsString()
                );

            // Delegates to the context, so the SecretConfig adapter registered in customizeGson
            // decides how the stored secret object is parsed.
            SecretConfig clientSecret =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    CLIENT_SECRET_PROP,
                    element -> jsonDeserializationContext.deserialize(element, SecretConfig.class)
                );

            // ConfigUtils::getAsUri turns the JSON value into a URI; the same converter serves
            // every endpoint property below.
            URI authorizationEndpoint =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    AUTHORIZATION_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                );

            // Optional key: when it is absent the mode becomes null. serialize omits the key for
            // an empty mode, so such a config reads back with the same null.
            OIDCAuthorizationResponseMode authorizationResponseMode =
                ConfigUtils.readProperty(
                    jsonElement,
                    AUTHORIZATION_RESPONSE_MODE_PROP,
                    element -> (OIDCAuthorizationResponseMode) jsonDeserializationContext.deserialize(element, OIDCAuthorizationResponseMode.class)
                    ).map(OIDCAuthorizationResponseMode.class::cast)
                    .orElse(null);

            // authStateEndpoint holds the tokenEndpoint value and is passed to setTokenEndpoint
            // below.
            URI authStateEndpoint =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    TOKEN_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                );

            // Optional endpoints, here and for jsonWebKeysEndpoint and userInfoEndpoint, fall back
            // to null, which their getters then report as empty.
            URI endSessionEndpoint =
                ConfigUtils.readProperty(
                    jsonElement,
                    END_SESSION_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                ).orElse(null);

            URI jsonWebKeysEndpoint =
                ConfigUtils.readProperty(
                    jsonElement,
                    JSON_WEB_KEYS_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                ).orElse(null);

            // Read with readRequiredProperty even though the Builder has a default. serialize
            // writes this flag unconditionally, so its own output carries the key.
            boolean jsonWebKeysEndpointEnabled =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    JSON_WEB_KEYS_ENDPOINT_ENABLED_PROP,
                    element -> element.getAsBoolean()
                );

            URI userInfoEndpoint =
                ConfigUtils.readProperty(
                    jsonElement,
                    USER_INFO_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                ).orElse(null);

            // Deserialized by the context as OIDCUserInfoRequestMethod, the same type serialize
            // hands to the context when writing it.
            OIDCUserInfoRequestMethod userInfoRequestMethod =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    USER_INFO_REQUEST_METHOD_PROP,
                    element -> jsonDeserializationContext.deserialize(element, OIDCUserInfoRequestMethod.class)
                );

            String providerId =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    PROVIDER_ID_PROP,
                    element -> element.getAsString()
                );

            // The context applies the JsonWebKeySetGsonAdapter that customizeGson registers for
            // JsonWebKeySet.
            JsonWebKeySet providerKeys =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    PROVIDER_KEYS_PROP,
                    element -> jsonDeserializationContext.deserialize(element, JsonWebKeySet.class)
                );

            // Each array element is converted with getAsString through
            // ConfigUtils.toImmutableList; the same conversion is used for scope below.
            ImmutableList<String> allowedIdTokenSigningAlgorithms =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    ALLOWED_ID_TOKEN_SIGNING_ALGORITHMS_PROP,
                    element -> ConfigUtils.toImmutableList(element, JsonElement::getAsString)
                );

            ImmutableList<String> scope =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    SCOPE_PROP,
                    element -> ConfigUtils.toImmutableList(element, JsonElement::getAsString)
                );

            // Boxed, so that an absent key stays null and remains distinct from an explicit false.
            Boolean httpPostLogoutEnabled =
                ConfigUtils.readProperty(
                    jsonElement,
                    HTTP_POST_LOGOUT_ENABLED_PROP,
                    element -> element.getAsBoolean()
                ).orElse(null);

            // Building through the Builder rather than calling the constructor keeps the
            // required-value checks in one place, the constructor.
            return OIDCIdentityProviderConfig.builder()
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setAuthorizationEndpoint(authorizationEndpoint)
                .setAuthorizationResponseMode(authorizationResponseMode)
                .setTokenEndpoint(authStateEndpoint)
                .setEndSessionEndpoint(endSessionEndpoint)
                .setJsonWebKeysEndpoint(jsonWebKeysEndpoint)
                .setJsonWebKeysEndpointEnabled(jsonWebKeysEndpointEnabled)
                .setUserInfoEndpoint(userInfoEndpoint)
                .setUserInfoRequestMethod(userInfoRequestMethod)
                .setProviderId(providerId)
                .setProviderKeys(providerKeys)
                .setAllowedIdTokenSigningAlgorithms(allowedIdTokenSigningAlgorithms)
                .setScope(scope)
                .setHttpPostLogoutEnabled(httpPostLogoutEnabled)
                .build();
        }

        /**
         * Writes the mirror image of deserialize. Required values are added unconditionally and
         * optional ones only when their Optional is present, so a config with no end session
         * endpoint produces JSON without an endSessionEndpoint key.
         */
        @Override
        public JsonElement serialize(
            OIDCIdentityProviderConfig config,
            Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(CLIENT_ID_PROP, config.getClientId());
            // The secret goes through the context as SecretConfig, so the registered hierarchy
            // adapter controls its JSON form.
            jsonObject.add(
                CLIENT_SECRET_PROP,
                jsonSerializationContext.serialize(config.getClientSecret(), SecretConfig.class)
            );
            // URIs are written with toString, which getAsUri reads back in deserialize.
            jsonObject.addProperty(
                AUTHORIZATION_ENDPOINT_PROP,
                config.getAuthorizationEndpoint().toString()
            );

            // An empty response mode adds nothing; a present one is serialized through the context
            // as OIDCAuthorizationResponseMode.
            config
                .getAuthorizationResponseMode()
                .map(
                    authResponseMode ->
                        jsonSerializationContext.serialize(
                            authResponseMode,
                            OIDCAuthorizationResponseMode.class
                        )
                )
                .ifPresent(
                    authorizationResponseModeJsonElement ->
                        jsonObject.add(
                            AUTHORIZATION_RESPONSE_MODE_PROP,
                            authorizationResponseModeJsonElement
                        )
                );

            jsonObject.addProperty(TOKEN_ENDPOINT_PROP, config.getTokenEndpoint().toString());

            // Each optional endpoint is converted to its string and added only when present.
            config
                .getEndSessionEndpoint()
                .map(URI::toString)
                .ifPresent(
                    endSessionEndpointProp ->
                        jsonObject.addProperty(END_SESSION_ENDPOINT_PROP, endSessionEndpointProp)
                );

            config
                .getJsonWebKeysEndpoint()
                .map(URI::toString)
                .ifPresent(
                    jsonWebKeysEndpointProp ->
                        jsonObject.addProperty(
                            JSON_WEB_KEYS_ENDPOINT_PROP,
                            jsonWebKeysEndpointProp
                        )
                );

            // Added as a JSON boolean even when false, because deserialize reads this key with
            // readRequiredProperty.
            jsonObject.addProperty(
                JSON_WEB_KEYS_ENDPOINT_ENABLED_PROP,
                config.isJsonWebKeysEndpointEnabled()
            );

            config
                .getUserInfoEndpoint()
                .map(URI::toString)
                .ifPresent(
                    userInfoEndpointProp ->
                        jsonObject.addProperty(USER_INFO_ENDPOINT_PROP, userInfoEndpointProp)
                );

            // Serialized through the context as OIDCUserInfoRequestMethod, the same type that
            // deserialize asks the context for.
            jsonObject.add(
                USER_INFO_REQUEST_METHOD_PROP,
                jsonSerializationContext.serialize(
                    config.getUserInfoRequestMethod(),
                    OIDCUserInfoRequestMethod.class
                )
            );

            jsonObject.addProperty(PROVIDER_ID_PROP, config.getProviderId());

            // getProviderKeys supplies the deepCopy result, and the context applies the registered
            // JsonWebKeySet adapter to it.
            jsonObject.add(
                PROVIDER_KEYS_PROP,
                jsonSerializationContext.serialize(config.getProviderKeys(), JsonWebKeySet.class)
            );

            // ConfigUtils.toJsonArray wraps each string with JsonPrimitive::new; scope is written
            // the same way below.
            jsonObject.add(
                ALLOWED_ID_TOKEN_SIGNING_ALGORITHMS_PROP,
                ConfigUtils.toJsonArray(config.getAllowedIdTokenSigningAlgorithms(), JsonPrimitive::new)
            );

            jsonObject.add(
                SCOPE_PROP,
                ConfigUtils.toJsonArray(config.getScope(), JsonPrimitive::new)
            );

            // true or false is written as a JSON boolean, while null adds no key, which
            // deserialize turns back into null.
            config
                .getHttpPostLogoutEnabled()
                .map(JsonPrimitive::new)
                .ifPresent(
                    httpPostLogoutEnabledJsonElement ->
                        jsonObject.add(
                            HTTP_POST_LOGOUT_ENABLED_PROP,
                            httpPostLogoutEnabledJsonElement
                        )
                );

            return jsonObject;
        }

    }

    /**
     * Version of {@link GsonAdapter} that should NEVER BE USED except in migration scenarios!
     */
    public static class MigrationGsonAdapter extends GsonAdapter {

        /**
         * Older key names, read in place of userInfoRequestMethod, providerId,
         * allowedIdTokenSigningAlgorithms, providerKeys, jsonWebKeysEndpointEnabled and
         * authorizationResponseMode, in that order.
         */
        private static final String USER_INFO_HTTP_REQUEST_METHOD =
            "userInfoHttpRequestMethod";

        private static final String ISSUER = "issuer";

        private static final String SUPPORTED_ID_TOKEN_SIGNING_ALG_VALUES =
            "supportedIdTokenSigningAlgValues";

        private static final String JSON_WEB_KEYS = "jsonWebKeys";

        private static final String USE_JWKS_URI = "useJwksUri";

        private static final String USE_FORM_POST = "useFormPost";

        /**
         * Used only while reading the client secret, to encrypt the recovered value into the JSON
         * held by an embedded SecretConfig.
         */
        private final SystemEncryptionService systemEncryptionService;

        /**
         * Requires the encryption service up front, so a null one fails with NullPointerException
         * at construction rather than partway through deserialize.
         */
        public MigrationGsonAdapter(SystemEncryptionService systemEncryptionService) {
            this.systemEncryptionService =
                Objects.requireNonNull(
                    systemEncryptionService,
                    "systemEncryptionService cannot be null"
                );
        }

        /**
         * Builds a key set from the jsonWebKeys array by deserializing each element as a
         * JsonWebKey through the context, so the JsonWebKey hierarchy adapter from customizeGson
         * must be registered. An empty array gives an empty set, which still passes the
         * constructor's null check.
         */
        private static JsonWebKeySet deserializeProviderKeys(
            JsonElement jsonElement,
            JsonDeserializationContext context
        ) {
            JsonArray providerKeysJsonArray =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    JSON_WEB_KEYS,
                    element -> element.getAsJsonArray()
                );
            // Presized to the array length, since exactly one key is added per element.
            List<JsonWebKey> providerKeys = new ArrayList<>(providerKeysJsonArray.size());

            for (JsonElement providerKeyJsonElement : providerKeysJsonArray) {
                JsonWebKey providerKey =
                    context.deserialize(providerKeyJsonElement, JsonWebKey.class);
                providerKeys.add(providerKey);
            }

            return new JsonWebKeySet(providerKeys);
        }

        /**
         * Overrides only deserialize. serialize is inherited, so a config read through this
         * adapter is written back in the current layout. Old keys are translated along the way;
         * for example, useFormPost true gives FORM_POST, and false or absent gives null.
         */
        @Override
        public OIDCIdentityProviderConfig deserialize(
            JsonElement jsonElement,
            Type typeOfT,
            JsonDeserializationContext context
        ) {
            // Keys this layout shares with the current one, such as clientId, the endpoints and
            // scope, are read under the same constants as in GsonAdapter.
            String clientId =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    CLIENT_ID_PROP,
                    element -> element.getAsString()
                );
            // The legacy secret is decrypted, unwrapped from its salted JSON array and
            // re-encrypted with the system encryption service.
            SecretConfig clientSecretConfig =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    CLIENT_SECRET_PROP,
                    element -> {
                        // In this layout the secret is a single encrypted string rather than a
                        // SecretConfig object.
                        String encryptedClientSecret = element.getAsString();
                        // Decrypts with the key that GatewaySec.customKeyOrDefault returns; the
                        // result is expected to be JSON text.
                        String saltedClientSecret = GatewaySec.decrypt(encryptedClientSecret, GatewaySec.customKeyOrDefault());
                        // The decrypted text must parse as a JSON array; anything else makes
                        // getAsJsonArray throw, and reading this config fails.
                        JsonArray jsonArray = JsonParser.parseString(saltedClientSecret).getAsJsonArray();
                        // Index 1 holds the secret itself, so the array needs at least two
                        // elements; with fewer, get(1) throws.
                        String decryptedClientSecret = jsonArray.get(1).getAsString();
                        JsonElement ciphertext;

                        // try-with-resources closes the Plaintext once encryptToJson returns or
                        // throws.
                        try (Plaintext plaintext = Plaintext.fromString(decryptedClientSecret)) {
                            ciphertext = systemEncryptionService.encryptToJson(plaintext);
                        }

                        // The ciphertext JSON is wrapped as an embedded SecretConfig, which the
                        // inherited serialize later writes through the context.
                        return SecretConfig.embedded(ciphertext);
                    }
                );

            URI authorizationEndpoint =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    AUTHORIZATION_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                );

            // Legacy configs stored a useFormPost flag instead of a response mode
            OIDCAuthorizationResponseMode authorizationResponseMode =
                    (ConfigUtils.readProperty(
                            jsonElement,
                            USE_FORM_POST,
                            element -> element.getAsBoolean()
                    ).orElse(Boolean.FALSE)) ? OIDCAuthorizationResponseMode.FORM_POST : null;

            URI tokenEndpoint =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    TOKEN_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                );
            URI endSessionEndpoint =
                ConfigUtils.readProperty(
                    jsonElement,
                    END_SESSION_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                ).orElse(null);
            // The endpoint is kept even when the useJwksUri flag read next is false or absent. An
            // absent flag defaults to false here, not to the Builder's true.
            URI jsonWebKeysEndpoint =
                ConfigUtils.readProperty(
                    jsonElement,
                    JSON_WEB_KEYS_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                ).orElse(null);

            // Legacy configs stored the JWKS endpoint toggle as useJwksUri
            boolean useJwksUri =
                ConfigUtils.readProperty(
                    jsonElement,
                    USE_JWKS_URI,
                    element -> element.getAsBoolean()
                ).orElse(false);

            URI userInfoEndpoint =
                ConfigUtils.readProperty(
                    jsonElement,
                    USER_INFO_ENDPOINT_PROP,
                    ConfigUtils::getAsUri
                ).orElse(null);
            // Reads the old key as text and lets OIDCUserInfoRequestMethod.parse map it; an absent
            // key and a parse that returns empty both give POST.
            OIDCUserInfoRequestMethod userInfoRequestMethod =
                ConfigUtils.readProperty(
                    jsonElement,
                    USER_INFO_HTTP_REQUEST_METHOD,
                    element -> element.getAsString()
                ).flatMap(OIDCUserInfoRequestMethod::parse)
                .orElse(OIDCUserInfoRequestMethod.POST);
            // The old issuer value becomes providerId.
            String providerId =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    ISSUER,
                    element -> element.getAsString()
                );
            // Reads the jsonWebKeys array element by element instead of using the context's
            // JsonWebKeySet adapter.
            JsonWebKeySet providerKeys = deserializeProviderKeys(jsonElement, context);
            // Duplicates are dropped while first-occurrence order is kept, e.g.
            // ["RS256","ES256","RS256"] becomes [RS256, ES256]. A non-array value makes
            // getAsJsonArray throw.
            ImmutableList<String> allowedIdTokenSigningAlgorithms =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    SUPPORTED_ID_TOKEN_SIGNING_ALG_VALUES,
                    element ->
                        element
                            .getAsJsonArray()
                            .asList()
                            .stream()
                            .map(JsonElement::getAsString)
                            .distinct()
                            .collect(ImmutableList.toImmutableList())
                );
            // Same conversion as the algorithms: ["openid","email","openid"] yields [openid,
            // email].
            ImmutableList<String> scope =
                ConfigUtils.readRequiredProperty(
                    jsonElement,
                    SCOPE_PROP,
                    element ->
                        element
                            .getAsJsonArray()
                            .asList()
                            .stream()
                            .map(JsonElement::getAsString)
                            .distinct()
                            .collect(ImmutableList.toImmutableList())
                );

            // httpPostLogoutEnabled is not set, so migrated configs leave it null and serialize
            // omits it.
            return OIDCIdentityProviderConfig.builder()
                .setClientId(clientId)
                .setClientSecret(clientSecretConfig)
                .setAuthorizationEndpoint(authorizationEndpoint)
                .setAuthorizationResponseMode(authorizationResponseMode)
                .setTokenEndpoint(tokenEndpoint)
                .setEndSessionEndpoint(endSessionEndpoint)
                .setJsonWebKeysEndpoint(jsonWebKeysEndpoint)
                .setJsonWebKeysEndpointEnabled(useJwksUri)
                .setUserInfoEndpoint(userInfoEndpoint)
                .setUserInfoRequestMethod(userInfoRequestMethod)
                .setProviderId(providerId)
                .setProviderKeys(providerKeys)
                .setAllowedIdTokenSigningAlgorithms(allowedIdTokenSigningAlgorithms)
                .setScope(scope)
                .build();
        }

    }

    /**
     * Builds a bundle key of the form ClassName.Property.Sub. For CLIENT_ID_PROP and "Title" the
     * key is OIDCIdentityProviderConfig.ClientId.Title, since StringUtils.capitalize uppercases
     * only the first letter.
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(String.format("%s.%s.%s", OIDCIdentityProviderConfig.class.getSimpleName(), StringUtils.capitalize(property), sub));
    }

    /**
     * title and description fix the last key segment, so each property in getJsonSchema looks up
     * both a Title and a Description key.
     */
    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Builds the JSON Schema for the layout that GsonAdapter writes. The properties followed by
     * required() are exactly those that GsonAdapter.deserialize reads with readRequiredProperty,
     * so a change to one list belongs in the other too.
     */
    public static JsonObject getJsonSchema() {
        // Enumerations for the two enum properties come from values() by name, so adding a
        // constant extends the schema. The signing algorithms are a fixed list of strings.
        // providerKeys items copy the PUBLIC_ONLY key schema, and clientSecret copies
        // SecretConfig.getJsonSchema(false). httpPostLogoutEnabled advertises a default of false,
        // while an absent key still deserializes to null.
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(CLIENT_ID_PROP, (Consumer<SchemaUtil.Builder>) clientIdSchema ->
                clientIdSchema
                    .type(JsonType.STRING)
                    .title(title(CLIENT_ID_PROP))
                    .description(description(CLIENT_ID_PROP))
            ).required()
            .property(CLIENT_SECRET_PROP, (Consumer<SchemaUtil.Builder>) clientSecretSchema ->
                clientSecretSchema
                    .title(title(CLIENT_SECRET_PROP))
                    .description(description(CLIENT_SECRET_PROP))
                    .copy(SecretConfig.getJsonSchema(false))
            ).required()
            .property(AUTHORIZATION_ENDPOINT_PROP, (Consumer<SchemaUtil.Builder>) authorizationEndpointSchema ->
                authorizationEndpointSchema
                    .type(JsonType.STRING)
                    .title(title(AUTHORIZATION_ENDPOINT_PROP))
                    .description(description(AUTHORIZATION_ENDPOINT_PROP))
            ).required()
            .property(AUTHORIZATION_RESPONSE_MODE_PROP, (Consumer<SchemaUtil.Builder>) authResponseModeSchema ->
                authResponseModeSchema
                    .type(JsonType.STRING)
                    .title(title(AUTHORIZATION_RESPONSE_MODE_PROP))
                    .description(description(AUTHORIZATION_RESPONSE_MODE_PROP))
                    .enumeration(Arrays.stream(OIDCAuthorizationResponseMode.values())
                            .map(OIDCAuthorizationResponseMode::name)
                            .toArray()
                    )
            )
            .property(TOKEN_ENDPOINT_PROP, (Consumer<SchemaUtil.Builder>) tokenEndpointSchema ->
                tokenEndpointSchema
                    .type(JsonType.STRING)
                    .title(title(TOKEN_ENDPOINT_PROP))
                    .description(description(TOKEN_ENDPOINT_PROP))
                    .nonSecret(true)
            ).required()
            .property(END_SESSION_ENDPOINT_PROP, (Consumer<SchemaUtil.Builder>) endSessionEndpointSchema ->
                endSessionEndpointSchema
                    .type(JsonType.STRING)
                    .title(title(END_SESSION_ENDPOINT_PROP))
                    .description(description(END_SESSION_ENDPOINT_PROP))
            )
            .property(JSON_WEB_KEYS_ENDPOINT_PROP, (Consumer<SchemaUtil.Builder>) jsonWebKeysEndpointSchema ->
                jsonWebKeysEndpointSchema
                    .type(JsonType.STRING)
                    .title(title(JSON_WEB_KEYS_ENDPOINT_PROP))
                    .description(description(JSON_WEB_KEYS_ENDPOINT_PROP))
                    .nonSecret(true)
            )
            .property(JSON_WEB_KEYS_ENDPOINT_ENABLED_PROP, (Consumer<SchemaUtil.Builder>) jsonWebKeysEndpointEnabledSchema ->
                jsonWebKeysEndpointEnabledSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(JSON_WEB_KEYS_ENDPOINT_ENABLED_PROP))
                    .description(description(JSON_WEB_KEYS_ENDPOINT_ENABLED_PROP))
                    .nonSecret(true)
            ).required()
            .property(USER_INFO_ENDPOINT_PROP, (Consumer<SchemaUtil.Builder>) userInfoEndpointSchema ->
                userInfoEndpointSchema
                    .type(JsonType.STRING)
                    .title(title(USER_INFO_ENDPOINT_PROP))
                    .description(description(USER_INFO_ENDPOINT_PROP))
            )
            .property(USER_INFO_REQUEST_METHOD_PROP, (Consumer<SchemaUtil.Builder>) userInfoRequestMethodSchema ->
                userInfoRequestMethodSchema
                    .type(JsonType.STRING)
                    .title(title(USER_INFO_REQUEST_METHOD_PROP))
                    .description(description(USER_INFO_REQUEST_METHOD_PROP))
                    .enumeration(Arrays.stream(OIDCUserInfoRequestMethod.values())
                            .map(OIDCUserInfoRequestMethod::name)
                            .toArray()
                    )
            ).required()
            .property(PROVIDER_ID_PROP, (Consumer<SchemaUtil.Builder>) providerIdSchema ->
                providerIdSchema
                    .type(JsonType.STRING)
                    .title(title(PROVIDER_ID_PROP))
                    .description(description(PROVIDER_ID_PROP))
            ).required()
            .property(PROVIDER_KEYS_PROP, (Consumer<SchemaUtil.Builder>) providerKeysSchema ->
                providerKeysSchema
                    .type(JsonType.ARRAY)
                    .title(title(PROVIDER_KEYS_PROP))
                    .description(description(PROVIDER_KEYS_PROP))
                    .nonSecret(true)
                    .items((Consumer<SchemaUtil.Builder>) item ->
                        item.copy(JsonWebKeySchemas.getJsonWebKeySchema(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
                    )
            ).required()
            .property(ALLOWED_ID_TOKEN_SIGNING_ALGORITHMS_PROP, (Consumer<SchemaUtil.Builder>) allowedIdTokenSigningAlgorithmsSchema ->
                allowedIdTokenSigningAlgorithmsSchema
                    .type(JsonType.ARRAY)
                    .title(title(ALLOWED_ID_TOKEN_SIGNING_ALGORITHMS_PROP))
                    .description(description(ALLOWED_ID_TOKEN_SIGNING_ALGORITHMS_PROP))
                    .nonSecret(true)
                    .items((Consumer<SchemaUtil.Builder>) item ->
                        item
                            .type(JsonType.STRING)
                            .enumeration(new Object[]{"none", "HS256", "HS384", "HS512", "RS256", "RS384", "RS512",
                                    "ES256", "ES384", "ES512", "ES256K", "EdDSA", "PS256", "PS384", "PS512"})
                    )
            ).required()
            .property(SCOPE_PROP, (Consumer<SchemaUtil.Builder>) scopeSchema ->
                scopeSchema
                    .type(JsonType.ARRAY)
                    .title(title(SCOPE_PROP))
                    .description(description(SCOPE_PROP))
                    .items((Consumer<SchemaUtil.Builder>) item -> item
                            .type(JsonType.STRING)
                    )
            ).required()
            .property(HTTP_POST_LOGOUT_ENABLED_PROP, (Consumer<SchemaUtil.Builder>) httpPostLogoutEnabledSchema ->
                httpPostLogoutEnabledSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(HTTP_POST_LOGOUT_ENABLED_PROP))
                    .description(description(HTTP_POST_LOGOUT_ENABLED_PROP))
                    .defaultValue(false)
            )
            .build();
    }


    /**
     * Adds components needed to gson marshal an instance of {@link OIDCIdentityProviderConfig}.
     *
     * @param gsonBuilder the gsonBuilder to customize
     */
    public static void customizeGson(GsonBuilder gsonBuilder) {

        // Hierarchy adapters also cover subclasses of JsonWebKey and SecretConfig, while the
        // JsonWebKeySet and config adapters match only their exact types. Only the current
        // GsonAdapter is registered; MigrationGsonAdapter takes an encryption service and is not
        // added here. A null gsonBuilder fails with NullPointerException before anything is
        // registered.
        Objects
            .requireNonNull(gsonBuilder, "gsonBuilder cannot be null")
            .registerTypeHierarchyAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
            .registerTypeAdapter(JsonWebKeySet.class, new JsonWebKeySetGsonAdapter())
            .registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter())
            .registerTypeAdapter(OIDCIdentityProviderConfig.class, new GsonAdapter());

    }
}
