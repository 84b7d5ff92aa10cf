/*
 * Holds one immutable OAuth2 client configuration and describes it to the gateway's resource
 * system. Instances come only from the nested Builder, whose build call runs the constructor's
 * null checks. The Gson adapter reads JSON into a Builder and writes settings back out, leaving
 * out the two optional fields when they are absent. RESOURCE_TYPE_META ties the class to its
 * resource type, to the schema from getJsonSchema for its routes, to that adapter, and to the
 * secret provider named by a referenced client secret. Schema titles and descriptions come from
 * this class's resource bundle through the i18n helpers.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretProviderConfig;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class OAuth2ClientSettings {
    /**
     * These names serve as JSON property keys for deserialization, as schema property names and as
     * i18n key parts, so renaming one changes all three. serialize writes the same keys as string
     * literals, so those literals must be changed along with them.
     */
    public static final String CLIENT_ID = "clientId";
    public static final String CLIENT_SECRET = "clientSecret";
    public static final String AUTHORIZATION_URL = "authorizationUrl";
    public static final String AUTHORIZATION_RESPONSE_MODE = "authorizationResponseMode";
    public static final String TOKEN_URL = "tokenUrl";
    public static final String HTTP_VERSION = "httpVersion";
    public static final String HTTP_CONNECT_TIMEOUT = "httpConnectTimeout";
    public static final String HTTP_REQUEST_TIMEOUT = "httpRequestTimeout";

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "oauth2-client");

    static {
        // Static initializers run in textual order, so the bundle is registered before
        // RESOURCE_TYPE_META is built. That matters because the route delegate passes
        // getJsonSchema, whose titles and descriptions are looked up through BundleUtil.
        BundleUtil.get().addBundle(OAuth2ClientSettings.class);
    }

    /**
     * The reference delegate links CLIENT_SECRET to SecretProviderConfig resources. Its value
     * function reports the provider name of a referenced secret. Its onUpdate function takes a new
     * name and rebuilds the settings through toBuilder with a referenced secret that keeps the old
     * secret name under that new provider name.
     */
    public static final ResourceTypeMeta<OAuth2ClientSettings> RESOURCE_TYPE_META =
            ResourceTypeMeta.newBuilder(OAuth2ClientSettings.class)
                    .resourceType(RESOURCE_TYPE)
                    .categoryNameKey("Resources.OAuth2Client")
                    .buildRouteDelegate(routes ->
                            routes
                                    .openApiGroupName("Ignition Platform")
                                    .openApiTagName("config-oauth2-client")
                                    .configSchema(getJsonSchema()))
                    .buildGson(gsonBuilder ->
                            gsonBuilder.registerTypeAdapter(OAuth2ClientSettings.class, new GsonAdapter())
                    )
                    .buildReferenceDelegate(refs ->
                            refs.referenceProperty(OAuth2ClientSettings.CLIENT_SECRET, ref -> ref
                                    .targetType(SecretProviderConfig.RESOURCE_TYPE)
                                    .value(config -> {
                                        SecretConfig clientSecretConfig = config.getClientSecret();
                                        // Only a referenced secret has a provider name; for any
                                        // other secret kind the function yields null and no
                                        // provider is reported.
                                        if (clientSecretConfig.isReferenced()) {
                                            return clientSecretConfig.getAsReferenced().getProviderName();
                                        }
                                        return null;
                                    })
                                    .onUpdate((config, newName) ->
                                            config.toBuilder()
                                                    .setClientSecret(SecretConfig.referenced(
                                                            newName,
                                                            config.getClientSecret().getAsReferenced().getSecretName()))
                                                    .build())
                            )
                    )
                    .build();

    /**
     * The fields are final and set once in the constructor, so a change always goes through a
     * Builder and produces a new instance.
     */
    private final String clientId;
    private final SecretConfig clientSecret;
    private final URI authorizationUrl;
    private final OAuth2AuthorizationResponseMode authorizationResponseMode;
    private final URI tokenUrl;
    private final HttpVersion httpVersion;
    /**
     * The two timeouts are stored as given, with no range check, so zero or negative values pass
     * through unchanged.
     */
    private final long httpConnectTimeout;
    private final long httpRequestTimeout;

    /**
     * Private, so a Builder is the only way in. clientId, clientSecret, tokenUrl and httpVersion
     * are required, while authorizationUrl and authorizationResponseMode may be null.
     */
    private OAuth2ClientSettings(
            String clientId,
            SecretConfig clientSecret,
            URI authorizationUrl,
            OAuth2AuthorizationResponseMode authorizationResponseMode,
            URI tokenUrl,
            HttpVersion httpVersion,
            long httpConnectTimeout,
            long httpRequestTimeout) {
        // requireNonNull throws NullPointerException with the given message. The first missing
        // field in parameter order is the one reported.
        this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
        this.clientSecret = Objects.requireNonNull(clientSecret, "clientSecret cannot be null");
        this.authorizationUrl = authorizationUrl; // may be null
        this.authorizationResponseMode = authorizationResponseMode; // may be null
        this.tokenUrl = Objects.requireNonNull(tokenUrl, "tokenUrl cannot be null");
        this.httpVersion = Objects.requireNonNull(httpVersion, "httpVersion cannot be null");
        this.httpConnectTimeout = httpConnectTimeout;
        this.httpRequestTimeout = httpRequestTimeout;
    }

    public String getClientId() {
        return clientId;
    }

    public SecretConfig getClientSecret() {
        return clientSecret;
    }

    /**
     * The nullable field is wrapped on every call, so callers get an empty Optional instead of
     * null.
     */
    public Optional<URI> getAuthorizationUrl() {
        return Optional.ofNullable(authorizationUrl);
    }

    public Optional<OAuth2AuthorizationResponseMode> getAuthorizationResponseMode() {
        return Optional.ofNullable(authorizationResponseMode);
    }

    public URI getTokenUrl() {
        return tokenUrl;
    }

    public HttpVersion getHttpVersion() {
        return httpVersion;
    }

    public long getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public long getHttpRequestTimeout() {
        return httpRequestTimeout;
    }

    /**
     * The Builder is mutable and checks nothing until build. Setters return this for chaining and
     * accept null, so a missing required field only surfaces when build runs the constructor.
     */
    public static class Builder {
        private String clientId;
        private SecretConfig clientSecret;
        private URI authorizationUrl;
        private OAuth2AuthorizationResponseMode authorizationResponseMode;
        private URI tokenUrl;
        private HttpVersion httpVersion;
        /**
         * Fresh builders start with 30 * 1000 = 30000 for the connect timeout and 120 * 1000 =
         * 120000 for the request timeout. The same defaults appear on the record's long fields. A
         * copying builder replaces them with the source's values.
         */
        private long httpConnectTimeout = 30 * 1000L;
        private long httpRequestTimeout = 120 * 1000L;

        private Builder() {}

        /**
         * Reads the source's private fields directly rather than through its getters, so null
         * optional fields stay null instead of becoming Optionals. This constructor backs
         * builder(settings) and toBuilder, which the reference onUpdate function uses.
         */
        private Builder(OAuth2ClientSettings settings) {
            clientId = settings.clientId;
            clientSecret = settings.clientSecret;
            authorizationUrl = settings.authorizationUrl;
            authorizationResponseMode = settings.authorizationResponseMode;
            tokenUrl = settings.tokenUrl;
            httpVersion = settings.httpVersion;
            httpConnectTimeout = settings.httpConnectTimeout;
            httpRequestTimeout = settings.httpRequestTimeout;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(SecretConfig clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setAuthorizationUrl(URI authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
            return this;
        }

        public Builder setAuthorizationResponseMode(OAuth2AuthorizationResponseMode authorizationResponseMode) {
            this.authorizationResponseMode = authorizationResponseMode;
            return this;
        }

        public Builder setTokenUrl(URI tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        public Builder setHttpVersion(HttpVersion httpVersion) {
            this.httpVersion = httpVersion;
            return this;
        }

        public Builder setHttpConnectTimeout(long httpConnectTimeout) {
            this.httpConnectTimeout = httpConnectTimeout;
            return this;
        }

        public Builder setHttpRequestTimeout(long httpRequestTimeout) {
            this.httpRequestTimeout = httpRequestTimeout;
            return this;
        }

        /**
         * Builds a new instance from the current builder state each time. A builder can be reused
         * after one field is changed; for example, toBuilder().setTokenUrl(u).build() leaves the
         * original untouched.
         */
        public OAuth2ClientSettings build() {
            return new OAuth2ClientSettings(
                    clientId,
                    clientSecret,
                    authorizationUrl,
                    authorizationResponseMode,
                    tokenUrl,
                    httpVersion,
                    httpConnectTimeout,
                    httpRequestTimeout);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(OAuth2ClientSettings settings) {
        return new Builder(settings);
    }

    public Builder toBuilder() {
        return builder(this);
    }

    public static class GsonAdapter
            implements JsonSerializer<OAuth2ClientSettings>, JsonDeserializer<OAuth2ClientSettings> {
        @Override
        public OAuth2ClientSettings deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext) {
            // Required properties go through readRequiredProperty and optional ones through
            // readProperty, whose Optional is unwrapped to null. clientSecret,
            // authorizationResponseMode and httpVersion are handed back to the Gson context, so
            // their own registered adapters decide the format.
            String clientId = ConfigUtils.readRequiredProperty(
                    jsonElement, OAuth2ClientSettings.CLIENT_ID, JsonElement::getAsString);
            SecretConfig clientSecret = ConfigUtils.readRequiredProperty(
                    jsonElement, OAuth2ClientSettings.CLIENT_SECRET, element ->
                            jsonDeserializationContext.deserialize(element, SecretConfig.class));
            URI authorizationUrl = ConfigUtils.readProperty(
                            jsonElement, OAuth2ClientSettings.AUTHORIZATION_URL, ConfigUtils::getAsUri)
                    .orElse(null);
            // The map cast gives the Optional the enum as its element type before orElse(null)
            // unwraps it for an absent property.
            OAuth2AuthorizationResponseMode authorizationResponseMode = ConfigUtils.readProperty(
                            jsonElement, OAuth2ClientSettings.AUTHORIZATION_RESPONSE_MODE, element ->
                                    jsonDeserializationContext.deserialize(element, OAuth2AuthorizationResponseMode.class))
                    .map(OAuth2AuthorizationResponseMode.class::cast)
                    .orElse(null);
            URI tokenUrl = ConfigUtils.readRequiredProperty(
                    jsonElement, OAuth2ClientSettings.TOKEN_URL, ConfigUtils::getAsUri);
            HttpVersion httpVersion = ConfigUtils.readRequiredProperty(
                    jsonElement, OAuth2ClientSettings.HTTP_VERSION, element ->
                            jsonDeserializationContext.deserialize(element, HttpVersion.class));
            // Both timeouts are read as required properties, so the Builder's 30000 and 120000
            // defaults never apply to JSON input. A document without them goes through
            // readRequiredProperty rather than falling back.
            long httpConnectTimeout = ConfigUtils.readRequiredProperty(
                    jsonElement, OAuth2ClientSettings.HTTP_CONNECT_TIMEOUT, JsonElement::getAsLong);
            long httpRequestTimeout = ConfigUtils.readRequiredProperty(
                    jsonElement, OAuth2ClientSettings.HTTP_REQUEST_TIMEOUT, JsonElement::getAsLong);

            // Going through the Builder means the constructor's null checks also guard
            // deserialized input.
            return OAuth2ClientSettings.builder()
                    .setClientId(clientId)
                    .setClientSecret(clientSecret)
                    .setAuthorizationUrl(authorizationUrl)
                    .setAuthorizationResponseMode(authorizationResponseMode)
                    .setTokenUrl(tokenUrl)
                    .setHttpVersion(httpVersion)
                    .setHttpConnectTimeout(httpConnectTimeout)
                    .setHttpRequestTimeout(httpRequestTimeout)
                    .build();
        }

        /**
         * Writes the same keys the deserializer reads. authorizationUrl and
         * authorizationResponseMode are added only when present, so a round trip turns an absent
         * property back into null. The secret, response mode and HTTP version are serialized
         * through the context with explicit types, to match how they are read.
         */
        @Override
        public JsonElement serialize(
                OAuth2ClientSettings settings,
                Type type,
                JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("clientId", settings.getClientId());
            jsonObject.add(
                    "clientSecret",
                    jsonSerializationContext.serialize(settings.getClientSecret(), SecretConfig.class));
            // URIs are written as their toString form, which ConfigUtils.getAsUri reads back on
            // deserialization.
            settings.getAuthorizationUrl().ifPresent(authUrl ->
                    jsonObject.addProperty("authorizationUrl", authUrl.toString()));
            settings.getAuthorizationResponseMode().ifPresent(authResponseMode ->
                    jsonObject.add(
                            "authorizationResponseMode",
                            jsonSerializationContext.serialize(authResponseMode, OAuth2AuthorizationResponseMode.class)));
            jsonObject.addProperty("tokenUrl", settings.getTokenUrl().toString());
            jsonObject.add(
                    "httpVersion",
                    jsonSerializationContext.serialize(settings.getHttpVersion(), HttpVersion.class));
            // Timeouts are written as JSON numbers, matching getAsLong on the read side and the
            // NUMBER type in the schema.
            jsonObject.addProperty("httpConnectTimeout", settings.getHttpConnectTimeout());
            jsonObject.addProperty("httpRequestTimeout", settings.getHttpRequestTimeout());
            return jsonObject;
        }
    }

    /**
     * Builds a bundle key from the simple class name, the property name with its first letter
     * uppercased, and a suffix. For example, title(CLIENT_ID) looks up
     * "OAuth2ClientSettings.ClientId.Title", and description(TOKEN_URL) looks up
     * "OAuth2ClientSettings.TokenUrl.Description".
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(
                String.format(
                        "%s.%s.%s",
                        OAuth2ClientSettings.class.getSimpleName(),
                        StringUtils.capitalize(property),
                        sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Builds the object schema one property at a time. The required() calls follow exactly the
     * properties the deserializer reads with readRequiredProperty (clientId, clientSecret,
     * tokenUrl, httpVersion and both timeouts), while authorizationUrl and
     * authorizationResponseMode stay optional. The two enum properties list their allowed values
     * from values(), so adding an enum constant widens the schema automatically. The client secret
     * schema copies SecretConfig's own schema under this class's title and description.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
                .type(JsonType.OBJECT)
                .property(
                        OAuth2ClientSettings.CLIENT_ID,
                        clientIdSchema -> clientIdSchema
                                .type(JsonType.STRING)
                                .title(title(CLIENT_ID))
                                .description(description(CLIENT_ID)))
                .required()
                .property(
                        CLIENT_SECRET,
                        clientSecretSchema -> clientSecretSchema
                                .title(title(CLIENT_SECRET))
                                .description(description(CLIENT_SECRET))
                                .copy(SecretConfig.getJsonSchema(false)))
                .required()
                .property(
                        AUTHORIZATION_URL,
                        authorizationUrlSchema -> authorizationUrlSchema
                                .type(JsonType.STRING)
                                .title(title(AUTHORIZATION_URL))
                                .description(description(AUTHORIZATION_URL)))
                .property(
                        AUTHORIZATION_RESPONSE_MODE,
                        AuthorizationResponseModeSchema -> AuthorizationResponseModeSchema
                                .type(JsonType.STRING)
                                .title(title(AUTHORIZATION_RESPONSE_MODE))
                                .description(description(AUTHORIZATION_RESPONSE_MODE))
                                .enumeration(OAuth2AuthorizationResponseMode.values()))
                .property(
                        TOKEN_URL,
                        tokenUrlSchema -> tokenUrlSchema
                                .type(JsonType.STRING)
                                .title(title(TOKEN_URL))
                                .description(description(TOKEN_URL))
                                .nonSecret(true))
                .required()
                .property(
                        HTTP_VERSION,
                        httpVersionSchema -> httpVersionSchema
                                .type(JsonType.STRING)
                                .title(title(HTTP_VERSION))
                                .description(description(HTTP_VERSION))
                                .enumeration(HttpVersion.values()))
                .required()
                .property(
                        HTTP_CONNECT_TIMEOUT,
                        httpConnectTimeoutSchema -> httpConnectTimeoutSchema
                                .type(JsonType.NUMBER)
                                .title(title(HTTP_CONNECT_TIMEOUT))
                                .description(description(HTTP_CONNECT_TIMEOUT)))
                .required()
                .property(
                        HTTP_REQUEST_TIMEOUT,
                        httpRequestTimeoutSchema -> httpRequestTimeoutSchema
                                .type(JsonType.NUMBER)
                                .title(title(HTTP_REQUEST_TIMEOUT))
                                .description(description(HTTP_REQUEST_TIMEOUT)))
                .required()
                .build();
    }
}
