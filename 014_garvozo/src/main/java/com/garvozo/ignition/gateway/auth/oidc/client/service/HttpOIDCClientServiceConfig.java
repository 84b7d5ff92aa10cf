/*
 * Holds the settings an HTTP OpenID Connect client needs: client credentials, provider endpoints,
 * issuer, allowed ID-token signing algorithms, inline JSON Web Keys, scopes and the useJwksUri
 * flag. It also converts them to and from a JSON tree. Instances come only from the Builder, whose
 * build() enforces the required fields and replaces absent collections with empty ones. fromJson
 * and toJsonTree share one static Gson that routes this type through the nested GsonAdapter and
 * JSON Web Keys through their own adapter. The adapter writes the client secret only in encrypted
 * form, and reads either that form or a plain secret flagged by newClientSecret.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.GatewaySec;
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
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jose4j.jwk.JsonWebKey;

/**
 * Contains all the configuration needed to create and use an {@link HttpOIDCClientService}.
 */
public class HttpOIDCClientServiceConfig {
    /**
     * Used only by the adapter, to record at debug level a failure while encrypting or decrypting
     * the client secret.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.HttpOIDCClientServiceConfig");
    /**
     * Shared by fromJson, toJsonTree and getClientSecret. Because the adapter is registered here,
     * any conversion of this type through this Gson goes through GsonAdapter. The deserialization
     * and serialization contexts it hands the adapter also use the JsonWebKey adapter for the key
     * list.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
            .registerTypeAdapter(HttpOIDCClientServiceConfig.class, new GsonAdapter())
            .create();
    /**
     * Passed as the size argument to AuthUtil.generateRandomBase64String for the random first
     * element of the encrypted array. Changing it affects only that prefix, because reading always
     * takes element 1.
     */
    private static final int OBFUSCATE_CLIENT_SECRET_ENTROPY = 32;

    /**
     * Package-private and final, so the adapter's serialize can read them directly. After build(),
     * only the three optional endpoints below can be null; the three collections are at least
     * empty.
     */
    final String clientId;
    /**
     * Held as plain text in memory; only the JSON written by serialize holds it encrypted. It is
     * the empty string when decryption failed during deserialization.
     */
    final String clientSecret;
    final URI authorizationEndpoint;
    final URI tokenEndpoint;
    final URI endSessionEndpoint;
    final URI jsonWebKeysEndpoint;
    final URI userInfoEndpoint;
    final String issuer;
    final ImmutableSet<String> supportedIdTokenSigningAlgValues;
    final ImmutableList<JsonWebKey> jsonWebKeys;
    final ImmutableSet<String> scope;
    /**
     * False when the Builder never set it and when the JSON has no useJwksUri key.
     */
    final boolean useJwksUri;

    /**
     * Stores each reference as given without checks; all validation and defaulting happens in
     * Builder.build().
     */
    private HttpOIDCClientServiceConfig(
            @Nonnull final String clientId,
            @Nonnull final String clientSecret,
            @Nonnull final URI authorizationEndpoint,
            @Nonnull final URI tokenEndpoint,
            @Nullable final URI endSessionEndpoint,
            @Nullable final URI jsonWebKeysEndpoint,
            @Nullable final URI userInfoEndpoint,
            @Nonnull final String issuer,
            @Nonnull final ImmutableSet<String> supportedIdTokenSigningAlgValues,
            @Nonnull final ImmutableList<JsonWebKey> jsonWebKeys,
            @Nonnull final ImmutableSet<String> scope,
            final boolean useJwksUri
    ) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.endSessionEndpoint = endSessionEndpoint;
        this.jsonWebKeysEndpoint = jsonWebKeysEndpoint;
        this.userInfoEndpoint = userInfoEndpoint;
        this.issuer = issuer;
        this.supportedIdTokenSigningAlgValues = supportedIdTokenSigningAlgValues;
        this.jsonWebKeys = jsonWebKeys;
        this.scope = scope;
        this.useJwksUri = useJwksUri;
    }

    /**
     * Create an instance of {@link Builder}.
     *
     * @return the {@code Builder}
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs GsonAdapter.deserialize through the shared Gson. A URI value that does not parse
     * surfaces as a JsonParseException.
     */
    @Nonnull
    public static HttpOIDCClientServiceConfig fromJson(@Nonnull final JsonElement jsonElement) {
        return GSON.fromJson(jsonElement, HttpOIDCClientServiceConfig.class);
    }

    /**
     * The tree always carries the secret encrypted and no newClientSecret key. Passing it back to
     * fromJson therefore decrypts the secret, giving a round trip.
     */
    @Nonnull
    public JsonElement toJsonTree() {
        return GSON.toJsonTree(this, HttpOIDCClientServiceConfig.class);
    }

    /**
     * Builder for the {@link HttpOIDCClientServiceConfig}.
     *
     * @see HttpOIDCClientServiceConfig
     */
    public static class Builder {
        private String clientId;
        private String clientSecret;
        private URI authorizationEndpoint;
        private URI tokenEndpoint;
        private URI endSessionEndpoint;
        private URI jsonWebKeysEndpoint;
        private URI userInfoEndpoint;
        private String issuer;
        /**
         * Collections stay null until set; build() substitutes empty immutable ones, so callers
         * may skip them.
         */
        private ImmutableSet<String> supportedIdTokenSigningAlgValues;
        private ImmutableList<JsonWebKey> jsonWebKeys;
        private ImmutableSet<String> scope;
        /**
         * Primitive, so it defaults to false when useJwksUri(...) is never called.
         */
        private boolean useJwksUri;

        private Builder() {
            /* visibility */
        }

        /**
         * Each setter stores its value unchecked and returns this for chaining. A repeated call
         * replaces the earlier value, and a null required value is caught only in build().
         */
        @Nonnull
        public Builder clientId(@Nonnull final String clientId) {
            this.clientId = clientId;
            return this;
        }

        @Nonnull
        public Builder clientSecret(@Nonnull final String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @Nonnull
        public Builder authorizationEndpoint(@Nonnull final URI authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        @Nonnull
        public Builder tokenEndpoint(@Nonnull final URI tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        /**
         * The three optional endpoints accept null, which clears any earlier value.
         */
        @Nonnull
        public Builder endSessionEndpoint(@Nullable final URI endSessionEndpoint) {
            this.endSessionEndpoint = endSessionEndpoint;
            return this;
        }

        @Nonnull
        public Builder jsonWebKeysEndpoint(@Nullable final URI jsonWebKeysEndpoint) {
            this.jsonWebKeysEndpoint = jsonWebKeysEndpoint;
            return this;
        }

        @Nonnull
        public Builder userInfoEndpoint(@Nullable final URI userInfoEndpoint) {
            this.userInfoEndpoint = userInfoEndpoint;
            return this;
        }

        @Nonnull
        public Builder issuer(@Nonnull final String issuer) {
            this.issuer = issuer;
            return this;
        }

        @Nonnull
        public Builder supportedIdTokenSigningAlgValues(
                @Nonnull final ImmutableSet<String> supportedIdTokenSigningAlgValues
        ) {
            this.supportedIdTokenSigningAlgValues = supportedIdTokenSigningAlgValues;
            return this;
        }

        @Nonnull
        public Builder jsonWebKeys(@Nonnull final ImmutableList<JsonWebKey> jsonWebKeys) {
            this.jsonWebKeys = jsonWebKeys;
            return this;
        }

        @Nonnull
        public Builder scope(@Nonnull final ImmutableSet<String> scope) {
            this.scope = scope;
            return this;
        }

        @Nonnull
        public Builder useJwksUri(final boolean useJwksUri) {
            this.useJwksUri = useJwksUri;
            return this;
        }

        /**
         * Fails with IllegalArgumentException naming the first missing field among clientId,
         * clientSecret, authorizationEndpoint, tokenEndpoint and issuer, checked in that order.
         * The collections are passed by reference, not copied.
         */
        @Nonnull
        public HttpOIDCClientServiceConfig build() {
            Preconditions.checkArgument(this.clientId != null, "clientId cannot be null");
            Preconditions.checkArgument(this.clientSecret != null, "clientSecret cannot be null");
            Preconditions.checkArgument(this.authorizationEndpoint != null,
                    "authorizationEndpoint cannot be null");
            Preconditions.checkArgument(this.tokenEndpoint != null,
                    "tokenEndpoint cannot be null");
            Preconditions.checkArgument(this.issuer != null,
                    "issuer cannot be null");

            // Optional.ofNullable(...).orElseGet supplies the empty set or list only when the
            // builder field is still null. A non-empty value set earlier is kept as is.
            return new HttpOIDCClientServiceConfig(
                    this.clientId,
                    this.clientSecret,
                    this.authorizationEndpoint,
                    this.tokenEndpoint,
                    this.endSessionEndpoint,
                    this.jsonWebKeysEndpoint,
                    this.userInfoEndpoint,
                    this.issuer,
                    Optional.ofNullable(this.supportedIdTokenSigningAlgValues).orElseGet(ImmutableSet::of),
                    Optional.ofNullable(this.jsonWebKeys).orElseGet(ImmutableList::of),
                    Optional.ofNullable(this.scope).orElseGet(ImmutableSet::of),
                    this.useJwksUri);
        }
    }

    /**
     * Gson adapter for {@link HttpOIDCClientServiceConfig}s.
     */
    public static class GsonAdapter
            implements
            JsonDeserializer<HttpOIDCClientServiceConfig>,
            JsonSerializer<HttpOIDCClientServiceConfig> {
        static final String CLIENT_ID_KEY = "clientId";
        static final String CLIENT_SECRET_KEY = "clientSecret";
        /**
         * Read only by deserialize; serialize never writes it, so output from toJsonTree always
         * takes the decrypting path on the way back in.
         */
        static final String NEW_CLIENT_SECRET_KEY = "newClientSecret";
        static final String AUTHORIZATION_ENDPOINT_KEY = "authorizationEndpoint";
        static final String TOKEN_ENDPOINT_KEY = "tokenEndpoint";
        static final String END_SESSION_ENDPOINT_KEY = "endSessionEndpoint";
        static final String JSON_WEB_KEYS_ENDPOINT_KEY = "jsonWebKeysEndpoint";
        static final String USER_INFO_ENDPOINT_KEY = "userInfoEndpoint";
        static final String ISSUER_KEY = "issuer";
        static final String SUPPORTED_ID_TOKEN_SIGNING_ALG_VALUES_KEY = "supportedIdTokenSigningAlgValues";
        static final String JSON_WEB_KEYS_KEY = "jsonWebKeys";
        static final String SCOPE_KEY = "scope";
        static final String USE_JWKS_URI_KEY = "useJwksUri";
        /**
         * Both types are also used when serializing the immutable sets, which the context writes
         * as JSON arrays. On reading, the list is copied into a set, so
         * ["openid","openid","email"] becomes {openid, email}.
         */
        static final Type LIST_OF_STRINGS_TYPE = new TypeToken<List<String>>() {}.getType();
        static final Type LIST_OF_JWKS_TYPE = new TypeToken<List<JsonWebKey>>() {}.getType();

        /**
         * Wrapper around an {@link JsonObject} with helpers for reading values during deserialization.
         */
        private static class JsonObjectWrapper {
            private final JsonObject jsonObject;
            private final JsonDeserializationContext context;

            private JsonObjectWrapper(
                    @Nonnull final JsonObject jsonObject,
                    @Nonnull final JsonDeserializationContext context
            ) {
                this.jsonObject = jsonObject;
                this.context = context;
            }

            @Nonnull
            private String getString(@Nonnull final String key) {
                // The key must be present: JsonObject.get returns null for a missing key, and the
                // call then fails with a NullPointerException.
                return this.jsonObject.get(key).getAsString();
            }

            @Nonnull
            private String getClientSecret() {
                // The clientSecret is stored encrypted, as the second element of a JSON array whose first
                // element is random data.
                final String decrypted;
                // Any decryption failure is logged and turned into an empty secret, so
                // deserialization carries on. Errors after decryption, such as text that is not a
                // JSON array or an array shorter than two, still propagate.
                try {
                    decrypted = GatewaySec.decrypt(
                            this.jsonObject.get(CLIENT_SECRET_KEY).getAsString(),
                            GatewaySec.customKeyOrDefault());
                } catch (final Exception e) {
                    LOG.debug("Problem de-obfuscating the client secret during deserialization", e);
                    return "";
                }
                final JsonArray jsonArray = GSON.fromJson(decrypted, JsonArray.class);
                // Element 0 is the random prefix and is discarded. Decrypted text such as
                // ["<random>","abc"] yields "abc".
                return jsonArray.get(1).getAsString();
            }

            @Nonnull
            private URI getUri(@Nonnull final String key) {
                // Required endpoint: a malformed string is rethrown as JsonParseException, so
                // fromJson callers see a Gson parse error.
                try {
                    return new URI(this.jsonObject.get(key).getAsString());
                } catch (final URISyntaxException e) {
                    throw new JsonParseException(e);
                }
            }

            @Nonnull
            private Optional<URI> getOptionalUri(@Nonnull final String key) {
                // An absent key yields empty, which deserialize turns into a null endpoint. A
                // present but malformed value still throws JsonParseException, as in getUri.
                if (!this.jsonObject.has(key)) {
                    return Optional.empty();
                }
                try {
                    return Optional.of(new URI(this.jsonObject.get(key).getAsString()));
                } catch (final URISyntaxException e) {
                    throw new JsonParseException(e);
                }
            }

            @Nonnull
            private <T> List<T> getList(@Nonnull final String key, @Nonnull final Type type) {
                // The context converts the array with the shared Gson, so JsonWebKey elements pass
                // through JsonWebKeyGsonAdapter.
                return this.context.deserialize(this.jsonObject.getAsJsonArray(key), type);
            }
        }

        @Override
        public HttpOIDCClientServiceConfig deserialize(
                final JsonElement json,
                final Type typeOfT,
                final JsonDeserializationContext context
        ) {
            // The input must be a JSON object, or getAsJsonObject throws before any field is read.
            final JsonObject jsonObject = json.getAsJsonObject();
            final JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(jsonObject, context);

            final String clientId = jsonObjectWrapper.getString(CLIENT_ID_KEY);
            final String clientSecret;
            // When newClientSecret is true, clientSecret holds plain text and is taken as is. For
            // example, {"clientSecret":"abc","newClientSecret":true} gives "abc". When the flag is
            // absent or false, clientSecret is the encrypted form written by serialize and is
            // decrypted.
            if (jsonObject.has(NEW_CLIENT_SECRET_KEY)
                    && jsonObject.get(NEW_CLIENT_SECRET_KEY).getAsBoolean()) {
                clientSecret = jsonObjectWrapper.getString(CLIENT_SECRET_KEY);
            } else {
                clientSecret = jsonObjectWrapper.getClientSecret();
            }
            final URI authorizationEndpoint = jsonObjectWrapper.getUri(AUTHORIZATION_ENDPOINT_KEY);
            final URI tokenEndpoint = jsonObjectWrapper.getUri(TOKEN_ENDPOINT_KEY);
            final URI endSessionEndpoint = jsonObjectWrapper.getOptionalUri(
                    END_SESSION_ENDPOINT_KEY).orElse(null);
            final URI jsonWebKeysEndpoint = jsonObjectWrapper.getOptionalUri(
                    JSON_WEB_KEYS_ENDPOINT_KEY).orElse(null);
            final URI userInfoEndpoint = jsonObjectWrapper.getOptionalUri(
                    USER_INFO_ENDPOINT_KEY).orElse(null);
            final String issuer = jsonObjectWrapper.getString(ISSUER_KEY);
            final List<String> supportedIdTokenSigningAlgValues = jsonObjectWrapper.getList(
                    SUPPORTED_ID_TOKEN_SIGNING_ALG_VALUES_KEY,
                    LIST_OF_STRINGS_TYPE);
            final List<JsonWebKey> jsonWebKeys = jsonObjectWrapper.getList(JSON_WEB_KEYS_KEY,
                    LIST_OF_JWKS_TYPE);
            final List<String> scope = jsonObjectWrapper.getList(SCOPE_KEY,
                    LIST_OF_STRINGS_TYPE);
            // Missing key means false, matching the Builder default.
            final boolean useJwksUri = jsonObject.has(USE_JWKS_URI_KEY) && jsonObject.get(
                    USE_JWKS_URI_KEY).getAsBoolean();

            // Going through the Builder re-applies its required-field checks. The copies into
            // immutable collections drop duplicate strings.
            return HttpOIDCClientServiceConfig.builder()
                    .clientId(clientId)
                    .clientSecret(clientSecret)
                    .authorizationEndpoint(authorizationEndpoint)
                    .tokenEndpoint(tokenEndpoint)
                    .endSessionEndpoint(endSessionEndpoint)
                    .jsonWebKeysEndpoint(jsonWebKeysEndpoint)
                    .userInfoEndpoint(userInfoEndpoint)
                    .issuer(issuer)
                    .supportedIdTokenSigningAlgValues(ImmutableSet.copyOf(supportedIdTokenSigningAlgValues))
                    .jsonWebKeys(ImmutableList.copyOf(jsonWebKeys))
                    .scope(ImmutableSet.copyOf(scope))
                    .useJwksUri(useJwksUri)
                    .build();
        }

        /**
         * The string is first placed into a {@link JsonArray} after some random data and then encrypted.
         *
         * @param str string to obfuscate
         *
         * @return the obfuscated string
         *
         * @throws Exception if unable to encode {@code str}
         */
        @Nonnull
        private static String obfuscate(@Nonnull final String str) throws Exception {
            // Builds a two-element array, random prefix then the secret, and encrypts its JSON
            // text. The random prefix makes the encrypted plaintext differ on every call.
            // getClientSecret depends on this exact layout, reading the secret from index 1.
            final JsonArray jsonArray = new JsonArray();
            jsonArray.add(AuthUtil.generateRandomBase64String(HttpOIDCClientServiceConfig.OBFUSCATE_CLIENT_SECRET_ENTROPY));
            jsonArray.add(str);
            return GatewaySec.encrypt(jsonArray.toString(), GatewaySec.customKeyOrDefault());
        }

        @Override
        public JsonElement serialize(
                final HttpOIDCClientServiceConfig src,
                final Type typeOfSrc,
                final JsonSerializationContext context
        ) {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CLIENT_ID_KEY, src.clientId);
            try {
                // If encryption throws, the failure is logged and an empty clientSecret is
                // written, so serialization still succeeds.
                jsonObject.addProperty(CLIENT_SECRET_KEY, obfuscate(src.clientSecret));
            } catch (final Exception e) {
                LOG.debug("Problem obfuscating the client secret during serialization", e);
                jsonObject.addProperty(CLIENT_SECRET_KEY, "");
            }
            jsonObject.addProperty(AUTHORIZATION_ENDPOINT_KEY,
                    src.authorizationEndpoint.toString());
            jsonObject.addProperty(TOKEN_ENDPOINT_KEY,
                    src.tokenEndpoint.toString());
            // Null optional endpoints are left out rather than written as JSON null.
            // getOptionalUri maps the missing key back to null.
            if (null != src.endSessionEndpoint) {
                jsonObject.addProperty(END_SESSION_ENDPOINT_KEY,
                        src.endSessionEndpoint.toString());
            }
            if (null != src.jsonWebKeysEndpoint) {
                jsonObject.addProperty(JSON_WEB_KEYS_ENDPOINT_KEY,
                        src.jsonWebKeysEndpoint.toString());
            }
            if (null != src.userInfoEndpoint) {
                jsonObject.addProperty(USER_INFO_ENDPOINT_KEY,
                        src.userInfoEndpoint.toString());
            }
            jsonObject.addProperty(ISSUER_KEY,
                    src.issuer);
            // Sets and the key list are written as JSON arrays through the context, with keys
            // encoded by JsonWebKeyGsonAdapter.
            jsonObject.add(SUPPORTED_ID_TOKEN_SIGNING_ALG_VALUES_KEY,
                    context.serialize(src.supportedIdTokenSigningAlgValues,
                            LIST_OF_STRINGS_TYPE));
            jsonObject.add(JSON_WEB_KEYS_KEY,
                    context.serialize(src.jsonWebKeys,
                            LIST_OF_JWKS_TYPE));
            jsonObject.add(SCOPE_KEY,
                    context.serialize(src.scope,
                            LIST_OF_STRINGS_TYPE));
            // Always written, even when false, unlike the optional endpoints.
            jsonObject.addProperty(USE_JWKS_URI_KEY,
                    src.useJwksUri);

            return jsonObject;
        }
    }
}
