/*
 * Models an OAuth 2.0 token endpoint reply as one of two nested subclasses, Success or Error, each
 * holding a deep copy of the raw JSON object and reading its typed fields from that JSON in its
 * constructor. Builders turn setter values into a JsonObject and pass it through the same private
 * constructor, so built and deserialized instances are parsed the same way. The Gson adapters
 * write a response out by returning a copy of its stored JSON. The top-level adapter reads a
 * response by trying Success first and then Error. Equality and hashing look only at the concrete
 * class and the JSON tree.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents an access token response from an OAuth 2.0 authorization server.
 */
public abstract class OAuth2AccessTokenResponse {

    /**
     * Holds the complete response, including any properties the subclasses never read; equality,
     * hashing and serialization use only this tree.
     */
    private final JsonObject jsonObject;

    private OAuth2AccessTokenResponse(JsonObject jsonObject) {
        // The private constructor lets only the nested subclasses extend this class, and the deep
        // copy keeps later changes to the caller's object from reaching this response.
        this.jsonObject = Objects.requireNonNull(jsonObject, "jsonObject cannot be null").deepCopy();
    }

    public JsonObject getJsonObject() {
        // Each call returns a fresh copy, so callers cannot change the stored tree through the
        // result.
        return jsonObject.deepCopy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes are compared, a Success and an Error are never equal, even if their
        // JSON matches.
        if (o == null || getClass() != o.getClass()) return false;
        OAuth2AccessTokenResponse that = (OAuth2AccessTokenResponse) o;
        return Objects.equals(jsonObject, that.jsonObject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jsonObject);
    }

    /**
     * @return {@code true} if this is a {@link Success} response; {@code false} otherwise
     */
    public abstract boolean isSuccess();

    /**
     * @return {@code true} if this is an {@link Error} response; {@code false} otherwise
     */
    public abstract boolean isError();

    /**
     * Get this response as a {@link Success} response, if possible.
     *
     * @throws UnsupportedOperationException If this is actually an {@link Error} response.
     */
    public abstract Success getAsSuccess();

    /**
     * Get this response as an {@link Error} response, if possible.
     *
     * @throws UnsupportedOperationException If this is actually a {@link Success} response.
     */
    public abstract Error getAsError();

    //region Success
    public static class Success extends OAuth2AccessTokenResponse {

        /**
         * Names of the standard token response properties, shared by the constructor and the
         * Builder so that writing and reading agree.
         */
        private static final String ACCESS_TOKEN_PROP = "access_token";
        private static final String TOKEN_TYPE_PROP = "token_type";
        private static final String EXPIRES_IN_PROP = "expires_in";
        private static final String REFRESH_TOKEN_PROP = "refresh_token";
        private static final String SCOPE_PROP = "scope";

        private final String accessToken;
        private final String tokenType;
        private final Long expiresIn;
        private final String refreshToken;
        private final OAuth2Scope scope;

        private Success(JsonObject jsonObject) {
            super(jsonObject);
            // access_token and token_type are required, and a missing one makes construction
            // throw. The top-level adapter depends on this to reject an error body as a Success.
            this.accessToken = jsonObject.get(ACCESS_TOKEN_PROP).getAsString();
            this.tokenType = jsonObject.get(TOKEN_TYPE_PROP).getAsString();
            // An absent expires_in is kept as null and comes back as an empty Optional; no default
            // lifetime is assumed.
            this.expiresIn = jsonObject.has(EXPIRES_IN_PROP)
                ? jsonObject.get(EXPIRES_IN_PROP).getAsLong()
                : null;
            this.refreshToken = jsonObject.has(REFRESH_TOKEN_PROP)
                ? jsonObject.get(REFRESH_TOKEN_PROP).getAsString()
                : null;
            // The whole scope string, for example "openid profile", is handed to
            // OAuth2Scope.fromSpaceDelimitedString, and an absent property gives null.
            this.scope = Optional.of(jsonObject)
                .filter(it -> it.has(SCOPE_PROP))
                .map(it -> it.get(SCOPE_PROP))
                .map(JsonElement::getAsString)
                .map(OAuth2Scope::fromSpaceDelimitedString)
                .orElse(null);
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public Success getAsSuccess() {
            return this;
        }

        @Override
        public Error getAsError() {
            throw new UnsupportedOperationException("Cannot get a success response as an error response");
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public Optional<Long> getExpiresIn() {
            return Optional.ofNullable(expiresIn);
        }

        public Optional<String> getRefreshToken() {
            return Optional.ofNullable(refreshToken);
        }

        public Optional<OAuth2Scope> getScope() {
            return Optional.ofNullable(scope);
        }

        public static class Builder {

            private String accessToken;
            private String tokenType;
            private Long expiresIn;
            private String refreshToken;
            private OAuth2Scope scope;

            private Builder() {
            }

            public Builder setAccessToken(String accessToken) {
                this.accessToken = accessToken;
                return this;
            }

            public Builder setTokenType(String tokenType) {
                this.tokenType = tokenType;
                return this;
            }

            public Builder setExpiresIn(Long expiresIn) {
                this.expiresIn = expiresIn;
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

            public Success build() {
                JsonObject jsonObject = new JsonObject();

                jsonObject.addProperty(ACCESS_TOKEN_PROP, accessToken);
                jsonObject.addProperty(TOKEN_TYPE_PROP, tokenType);
                // Optional values are added only when non-null, so an unset expiresIn,
                // refreshToken or scope leaves its key out and reads back as absent.
                Optional.ofNullable(expiresIn).ifPresent(expiredIn -> jsonObject.addProperty(EXPIRES_IN_PROP, expiredIn));
                Optional.ofNullable(refreshToken).ifPresent(refreshToken -> jsonObject.addProperty(REFRESH_TOKEN_PROP, refreshToken));
                Optional.ofNullable(scope)
                    .map(OAuth2Scope::toSpaceDelimitedString)
                    .ifPresent(scope -> jsonObject.addProperty(SCOPE_PROP, scope));

                // Building goes through the parsing constructor, so the getters always reflect the
                // same JSON that serialization will emit. accessToken and tokenType must be set
                // beforehand, because that constructor requires them as strings.
                return new Success(jsonObject);
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class GsonAdapter implements JsonDeserializer<Success>, JsonSerializer<Success> {

            @Override
            public Success deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
                // getAsJsonObject throws IllegalStateException if the element is not a JSON
                // object, such as an array or a primitive.
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                return new Success(jsonObject);
            }

            @Override
            public JsonElement serialize(Success success, Type type, JsonSerializationContext jsonSerializationContext) {
                // Returning the stored tree means unrecognised properties from a deserialized
                // response are written back out unchanged.
                return success.getJsonObject();
            }
        }
    }
    //endregion

    //region Error
    public static class Error extends OAuth2AccessTokenResponse {

        /**
         * Names of the standard error response properties, shared by the constructor and the
         * Builder.
         */
        private static final String ERROR_CODE_PROP = "error";
        private static final String ERROR_DESCRIPTION_PROP = "error_description";
        private static final String ERROR_URI_PROP = "error_uri";

        private final String code;
        private final String description;
        private final URI uri;

        private Error(JsonObject jsonObject) {
            super(jsonObject);
            // error is the only required property, and its absence throws NoSuchElementException
            // with a message naming it; for example {"error_description":"x"} fails here.
            this.code = Optional.of(ERROR_CODE_PROP)
                .filter(jsonObject::has)
                .map(jsonObject::get)
                .map(JsonElement::getAsString)
                .orElseThrow(() -> new NoSuchElementException(String.format("Missing required prop '%s'", ERROR_CODE_PROP)));
            this.description = Optional.of(ERROR_DESCRIPTION_PROP)
                .filter(jsonObject::has)
                .map(jsonObject::get)
                .map(JsonElement::getAsString)
                .orElse(null);
            // error_uri is read leniently: a value such as "not a uri" fails URI parsing and is
            // stored as null, so the rest of the response still loads.
            this.uri = Optional.of(ERROR_URI_PROP)
                .filter(jsonObject::has)
                .map(jsonObject::get)
                .map(JsonElement::getAsString)
                .flatMap(this::safeParseUri)
                .orElse(null);
        }

        private Optional<URI> safeParseUri(String str) {
            if (str == null) return Optional.empty();
            try {
                return Optional.of(new URI(str));
            }
            catch (URISyntaxException e) {
                // The parse failure is logged at debug level and swallowed, and the caller sees
                // only an empty Optional.
                LoggerEx.newBuilder().build(getClass()).debugf("Unable to parse URI '%s'", str, e);
                return Optional.empty();
            }
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public Success getAsSuccess() {
            throw new UnsupportedOperationException("Cannot get an error response as a success response");
        }

        @Override
        public Error getAsError() {
            return this;
        }

        public String getCode() {
            return code;
        }

        public Optional<String> getDescription() {
            return Optional.ofNullable(description);
        }

        public Optional<URI> getUri() {
            return Optional.ofNullable(uri);
        }

        /**
         * Collects the error fields for build(); every field starts as null.
         */
        public static class Builder {

            private String code;
            private String description;
            private URI uri;

            private Builder() {
            }

            public Builder setCode(String code) {
                this.code = code;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setUri(URI uri) {
                this.uri = uri;
                return this;
            }

            public Error build() {
                JsonObject jsonObject = new JsonObject();

                // code is always written and must be set before build, since the Error constructor
                // requires it as a string.
                jsonObject.addProperty(ERROR_CODE_PROP, this.code);
                Optional.ofNullable(this.description).ifPresent(description -> jsonObject.addProperty(ERROR_DESCRIPTION_PROP, description));
                // The URI is stored as its string form, and the constructor parses it back, so
                // getUri returns a new URI built from that text.
                Optional.ofNullable(this.uri).map(URI::toString).ifPresent(uri -> jsonObject.addProperty(ERROR_URI_PROP, uri));

                return new Error(jsonObject);
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class GsonAdapter implements JsonDeserializer<Error>, JsonSerializer<Error> {

            @Override
            public Error deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
                // Like the Success adapter, this accepts only a JSON object and lets constructor
                // failures propagate to the caller.
                var jsonObject = jsonElement.getAsJsonObject();
                return new Error(jsonObject);
            }

            @Override
            public JsonElement serialize(Error error, Type type, JsonSerializationContext jsonSerializationContext) {
                return error.getJsonObject();
            }
        }
    }
    //endregion

    public enum WellKnownTokenType {
        /**
         * The lower-case constant names match the token_type spellings "bearer" and "mac";
         * getTokenType returns the raw string and is not checked against these.
         */
        bearer,
        mac
    }

    public static class GsonAdapter implements JsonDeserializer<OAuth2AccessTokenResponse>, JsonSerializer<OAuth2AccessTokenResponse> {

        @Override
        public OAuth2AccessTokenResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                // Delegating through the context sends the call to whatever deserializer Gson has
                // registered for Success. It is tried first because an error body lacks
                // access_token and fails; for example, {"error":"invalid_grant"} fails here and
                // then succeeds as Error.
                return jsonDeserializationContext.deserialize(jsonElement, Success.class);
            }
            catch (Exception e1Cause) {
                try {
                    // Any exception from the Success attempt, not only a parse error, leads to
                    // this second attempt.
                    return jsonDeserializationContext.deserialize(jsonElement, Error.class);
                }
                catch (Exception e2Cause) {
                    // Both attempts failed; for example, {} lacks access_token and also lacks
                    // error. Both causes are attached as suppressed exceptions, and no primary
                    // cause is set.
                    var e = new JsonParseException("Unable to deserialize response - see suppressed exceptions");
                    e.addSuppressed(e1Cause);
                    e.addSuppressed(e2Cause);
                    throw e;
                }
            }
        }

        @Override
        public JsonElement serialize(OAuth2AccessTokenResponse accessTokenResponse, Type type, JsonSerializationContext jsonSerializationContext) {
            // No type tag is written, so reading a response back relies only on which properties
            // it contains.
            return accessTokenResponse.getJsonObject();
        }
    }
}
