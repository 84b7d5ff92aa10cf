package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public abstract class OAuth2AccessTokenRequest {

    private static final String GRANT_TYPE = "grant_type";
    private static final String SCOPE = "scope";

    /**
     * Read-only view over the map passed to the constructor; subclass fields are derived from it
     * once, and equals, hashCode and toUrlEncodedData use only this map.
     */
    private final ListMultimap<String, String> parameters;

    /**
     * Private, so only the grant classes nested here can extend this class. The map is wrapped as
     * a view, not copied, so nothing may write to it afterwards or the view and the typed fields
     * would disagree.
     */
    private OAuth2AccessTokenRequest(LinkedListMultimap<String, String> parameters) {
        this.parameters = Multimaps.unmodifiableListMultimap(parameters);
    }

    public ListMultimap<String, String> getParameters() {
        return parameters;
    }

    /**
     * Returns grant_type exactly as stored, so a request parsed from "Refresh_Token" reports that
     * spelling rather than the enum name. orElseThrow can only fire if the key is absent, which
     * every constructor already rules out.
     */
    public String getGrantType() {
        return getParameters().get(GRANT_TYPE).stream()
            .reduce(Reducers::reduceLeft)
            .orElseThrow();
    }

    /**
     * Copies each key/value pair in the multimap's iteration order, which for a LinkedListMultimap
     * is insertion order, so builder-made requests list grant_type first.
     */
    public URLEncodedData toUrlEncodedData() {
        var urlEncodedDataBuilder = URLEncodedData.builder();
        getParameters().forEach(urlEncodedDataBuilder::addParam);
        return urlEncodedDataBuilder.build();
    }

    /**
     * Entry point for form-encoded input; a missing or unknown grant type fails with
     * IllegalArgumentException before any subclass is built.
     */
    public static OAuth2AccessTokenRequest fromUrlEncodedData(URLEncodedData urlEncodedData) {
        // Copies the parsed data into a fresh LinkedListMultimap, which the created request then
        // owns.
        var parameters = LinkedListMultimap.create(urlEncodedData.getAll());

        // Stream.reduce yields an empty Optional only when the key has no values; with a single
        // value it returns that value without calling the reducer.
        var grantType = parameters.get(GRANT_TYPE).stream().reduce(Reducers::reduceLeft)
            .orElseThrow(() -> new IllegalArgumentException(
                String.format("Missing required '%s' param", GRANT_TYPE)));

        // Matching ignores case, so "CLIENT_CREDENTIALS" selects client_credentials; any other
        // value throws here, which is why the switch below needs no default branch.
        var wellKnownGrantType = WellKnownGrantType.parse(grantType);

        return switch (wellKnownGrantType) {
            case authorization_code -> new AuthorizationCode(parameters);
            case refresh_token -> new RefreshToken(parameters);
            case client_credentials -> new ClientCredentials(parameters);
        };
    }

    /**
     * Base defaults; each grant subclass overrides exactly one is* method to return true and the
     * matching getAs* to return itself.
     */
    public boolean isAuthorizationCode() {
        return false;
    }

    public boolean isClientCredentials() {
        return false;
    }

    public boolean isRefreshToken() {
        return false;
    }

    /**
     * On the wrong grant, the getAs* methods throw UnsupportedOperationException naming the actual
     * subclass, e.g. "RefreshToken", so test with the is* method first.
     */
    public AuthorizationCode getAsAuthorizationCode() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    public ClientCredentials getAsClientCredentials() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    public RefreshToken getAsRefreshToken() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    public enum WellKnownGrantType {
        authorization_code,
        client_credentials,
        refresh_token;

        /**
         * Compares against each constant's name ignoring case; a null argument matches nothing and
         * ends in the exception, with 'null' in the message.
         */
        public static WellKnownGrantType parse(String grantType) {
            if (authorization_code.toString().equalsIgnoreCase(grantType)) {
                return authorization_code;
            } else if (client_credentials.toString().equalsIgnoreCase(grantType)) {
                return client_credentials;
            } else if (refresh_token.toString().equalsIgnoreCase(grantType)) {
                return refresh_token;
            } else {
                throw new IllegalArgumentException(String.format("Unknown grant type '%s'", grantType));
            }
        }

        /**
         * Lets the constructors reject a map built for another grant. For example,
         * client_credentials.check("refresh_token") fails with "Expected grant_type of
         * 'client_credentials' but got 'refresh_token'".
         */
        public void check(String actualGrantType) {
            String expectedGrantType = toString();
            if (!expectedGrantType.equalsIgnoreCase(actualGrantType)) {
                throw new IllegalArgumentException(
                    String.format("Expected %s of '%s' but got '%s'", GRANT_TYPE, expectedGrantType, actualGrantType));
            }
        }
    }

    public static class AuthorizationCode extends OAuth2AccessTokenRequest {

        private static final String AUTHORIZATION_CODE = "code";
        private static final String REDIRECT_URI = "redirect_uri";
        private static final String CLIENT_ID = "client_id";

        private final String authorizationCode;
        private final URI redirectUri;
        private final String clientId;

        /**
         * Parses the authorization-code grant: code is required, while redirect_uri and client_id
         * are optional and kept as null when absent.
         */
        private AuthorizationCode(LinkedListMultimap<String, String> parameters) {
            super(parameters);

            var grantType = parameters.get(GRANT_TYPE).stream().reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", GRANT_TYPE)));
            // Both fromUrlEncodedData and the Builder pass through this check, so neither can
            // produce this class with another grant type.
            WellKnownGrantType.authorization_code.check(grantType);

            this.authorizationCode = parameters.get(AUTHORIZATION_CODE).stream().reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", AUTHORIZATION_CODE)));
            // URI.create throws IllegalArgumentException for a malformed redirect_uri, so a bad
            // value fails construction here instead of failing later.
            this.redirectUri = parameters.get(REDIRECT_URI).stream().reduce(Reducers::reduceLeft)
                .map(URI::create)
                .orElse(null);
            this.clientId = parameters.get(CLIENT_ID).stream().reduce(Reducers::reduceLeft)
                .orElse(null);
        }

        @Override
        public boolean isAuthorizationCode() {
            return true;
        }

        @Override
        public AuthorizationCode getAsAuthorizationCode() {
            return this;
        }

        public String getAuthorizationCode() {
            return authorizationCode;
        }

        public Optional<URI> getRedirectUri() {
            return Optional.ofNullable(redirectUri);
        }

        public Optional<String> getClientId() {
            return Optional.ofNullable(clientId);
        }

        public static class Builder
            extends OAuth2AccessTokenRequest.Builder<AuthorizationCode, AuthorizationCode.Builder> {

            private String authorizationCode;
            private URI redirectUri;
            private String clientId;

            private Builder() {}

            @Override
            protected Builder doGetThis() {
                return this;
            }

            public Builder setAuthorizationCode(String authorizationCode) {
                this.authorizationCode = authorizationCode;
                return this;
            }

            public Builder setRedirectUri(URI redirectUri) {
                this.redirectUri = redirectUri;
                return this;
            }

            public Builder setClientId(String clientId) {
                this.clientId = clientId;
                return this;
            }

            /**
             * setAuthorizationCode must be called before build. Its value goes into the map even
             * when null, and a null reduction result makes Stream.reduce in the constructor throw
             * NullPointerException.
             */
            @Override
            protected AuthorizationCode build(ListMultimap<String, String> additionalParameters) {

                LinkedListMultimap<String, String> parameters = LinkedListMultimap.create();

                parameters.put(GRANT_TYPE, WellKnownGrantType.authorization_code.toString());

                parameters.put(AUTHORIZATION_CODE, authorizationCode);

                Optional.ofNullable(redirectUri)
                    .map(URI::toString)
                    .ifPresent(redirectUri -> parameters.put(REDIRECT_URI, redirectUri));

                Optional.ofNullable(clientId)
                    .ifPresent(clientId -> parameters.put(CLIENT_ID, clientId));

                // Extras are appended after the builder's own keys. A key that repeats one of them
                // gains a second value, which the constructor then folds in with
                // Reducers::reduceLeft.
                Optional.ofNullable(additionalParameters)
                    .ifPresent(parameters::putAll);

                return new AuthorizationCode(parameters);
            }
        }

        public static AuthorizationCode.Builder builder() {
            return new AuthorizationCode.Builder();
        }
    }

    public static class ClientCredentials extends OAuth2AccessTokenRequest {

        private final OAuth2Scope scope;

        /**
         * Client-credentials requests need nothing beyond grant_type; scope stays null when
         * absent.
         */
        private ClientCredentials(LinkedListMultimap<String, String> parameters) {
            super(parameters);

            var grantType = parameters.get(GRANT_TYPE).stream().reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", GRANT_TYPE)));
            WellKnownGrantType.client_credentials.check(grantType);

            this.scope = parameters.get(SCOPE).stream().reduce(Reducers::reduceLeft)
                .map(OAuth2Scope::fromSpaceDelimitedString)
                .orElse(null);
        }

        public Optional<OAuth2Scope> getScope() {
            return Optional.ofNullable(scope);
        }

        @Override
        public boolean isClientCredentials() {
            return true;
        }

        @Override
        public ClientCredentials getAsClientCredentials() {
            return this;
        }

        public static class Builder
            extends OAuth2AccessTokenRequest.Builder<ClientCredentials, ClientCredentials.Builder> {

            private OAuth2Scope scope;

            private Builder() {}

            @Override
            protected Builder doGetThis() {
                return this;
            }

            public Builder setScope(OAuth2Scope scope) {
                this.scope = scope;
                return this;
            }

            /**
             * Only a non-null scope is written, as its space-delimited string, so an unset scope
             * leaves the key out instead of sending an empty value.
             */
            @Override
            protected ClientCredentials build(ListMultimap<String, String> additionalParameters) {

                LinkedListMultimap<String, String> parameters = LinkedListMultimap.create();

                parameters.put(GRANT_TYPE, WellKnownGrantType.client_credentials.toString());

                Optional.ofNullable(scope)
                    .map(OAuth2Scope::toSpaceDelimitedString)
                    .ifPresent(scopeParam -> parameters.put(SCOPE, scopeParam));

                Optional.ofNullable(additionalParameters)
                    .ifPresent(parameters::putAll);

                return new ClientCredentials(parameters);
            }
        }

        public static Builder builder() {
            return new Builder();
        }
    }

    public static class RefreshToken extends OAuth2AccessTokenRequest {

        private static final String REFRESH_TOKEN = "refresh_token";

        private final String refreshToken;
        private final OAuth2Scope scope;

        /**
         * refresh_token is required and scope is optional; grant_type is checked first, as in the
         * other constructors.
         */
        private RefreshToken(LinkedListMultimap<String, String> parameters) {
            super(parameters);

            var grantType = parameters.get(GRANT_TYPE).stream().reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", GRANT_TYPE)));
            WellKnownGrantType.refresh_token.check(grantType);

            this.refreshToken = parameters.get(REFRESH_TOKEN).stream().reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", REFRESH_TOKEN)));

            this.scope = parameters.get(SCOPE).stream().reduce(Reducers::reduceLeft)
                .map(OAuth2Scope::fromSpaceDelimitedString)
                .orElse(null);
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public Optional<OAuth2Scope> getScope() {
            return Optional.ofNullable(scope);
        }

        @Override
        public boolean isRefreshToken() {
            return true;
        }

        @Override
        public RefreshToken getAsRefreshToken() {
            return this;
        }

        public static class Builder
            extends OAuth2AccessTokenRequest.Builder<RefreshToken, RefreshToken.Builder> {

            private String refreshToken;
            private OAuth2Scope scope;

            private Builder() {}

            @Override
            protected Builder doGetThis() {
                return this;
            }

            public Builder setRefreshToken(String refreshToken) {
                this.refreshToken = refreshToken;
                return this;
            }

            public Builder setScope(OAuth2Scope scope) {
                this.scope = scope;
                return this;
            }

            /**
             * As in the authorization-code builder, the refresh token must be set before build,
             * since a null value makes the constructor's reduce throw NullPointerException.
             */
            @Override
            protected RefreshToken build(ListMultimap<String, String> additionalParameters) {

                LinkedListMultimap<String, String> parameters = LinkedListMultimap.create();

                parameters.put(GRANT_TYPE, WellKnownGrantType.refresh_token.toString());

                parameters.put(REFRESH_TOKEN, refreshToken);

                Optional.ofNullable(scope)
                    .map(OAuth2Scope::toSpaceDelimitedString)
                    .ifPresent(scopeParam -> parameters.put(SCOPE, scopeParam));

                Optional.ofNullable(additionalParameters)
                    .ifPresent(parameters::putAll);

                return new RefreshToken(parameters);
            }
        }

        public static Builder builder() {
            return new Builder();
        }
    }

    /**
     * Requires the same concrete subclass and equal multimaps. ListMultimap equality compares each
     * key's values in order, so the same parameters added in a different key order still compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OAuth2AccessTokenRequest that = (OAuth2AccessTokenRequest) o;
        return Objects.equals(getParameters(), that.getParameters());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getParameters());
    }

    /**
     * Self-typed builder: B is the concrete builder, so setAdditionalParameters returns it and
     * subclass setters still chain afterwards, e.g.
     * builder().setAdditionalParameters(extra).setScope(s).build().
     */
    public abstract static class Builder<T extends OAuth2AccessTokenRequest, B extends Builder<T, B>> {

        private ListMultimap<String, String> additionalParameters;

        /**
         * Private, so only builders nested in this class can extend it.
         */
        private Builder() {}

        @SuppressWarnings("unchecked")
        protected abstract B doGetThis();

        /**
         * The assert, which runs only when assertions are enabled, catches a doGetThis that
         * returns some other builder.
         */
        private B getThis() {
            B that = doGetThis();
            assert this == that;
            return that;
        }

        public B setAdditionalParameters(ListMultimap<String, String> additionalParameters) {
            this.additionalParameters = additionalParameters;
            return getThis();
        }

        /**
         * Each grant builder puts its own keys first and then appends these extras; a null
         * argument adds nothing.
         */
        protected abstract T build(ListMultimap<String, String> additionalParameters);

        /**
         * Passes the stored extras, which are null if setAdditionalParameters was never called.
         */
        public T build() {
            return build(additionalParameters);
        }
    }

    /**
     * Writes a request as a single JSON string holding its URL-encoded form and rebuilds it
     * through fromUrlEncodedData. Reading one back therefore yields the subclass named by
     * grant_type and can throw IllegalArgumentException for bad input.
     */
    public static class GsonAdapter implements
        JsonSerializer<OAuth2AccessTokenRequest>,
        JsonDeserializer<OAuth2AccessTokenRequest> {

        @Override
        public OAuth2AccessTokenRequest deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {

            var encoded = jsonElement.getAsString();
            var urlEncodedData = URLEncodedData.parse(encoded);

            return OAuth2AccessTokenRequest.fromUrlEncodedData(urlEncodedData);
        }

        @Override
        public JsonElement serialize(
            OAuth2AccessTokenRequest accessTokenRequest,
            Type type,
            JsonSerializationContext jsonSerializationContext) {

            var urlEncodedData = accessTokenRequest.toUrlEncodedData();
            var encoded = urlEncodedData.toString();

            return new JsonPrimitive(encoded);
        }
    }
}
