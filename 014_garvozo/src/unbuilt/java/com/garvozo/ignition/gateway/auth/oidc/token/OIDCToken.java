/*
 * Holds an OIDC token response: three required strings, an optional expiry number, refresh token
 * and scope set, and a JSON object of extra values. Tokens are made only through Builder.build,
 * which rejects missing required values and substitutes an empty object for a missing extension
 * object. GsonAdapter reads a token from a JSON object, keeping the whole parsed object as the
 * extension, and writes one by combining a copy of that extension with the standard members. Scope
 * travels in JSON as one space-separated string and is held in memory as a set.
 */
package com.garvozo.ignition.gateway.auth.oidc.token;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.wicket.util.string.Strings;

/**
 * This class represents an complete OIDC token.
 */
public class OIDCToken {

    /**
     * After build these three fields are never null, because build checks each of them.
     */
    private final String accessToken;
    private final String idToken;
    private final String tokenType;
    /**
     * Null means no expires_in value was given; getExiresIn reports that as an empty Optional.
     */
    private final Long exiresIn;
    private final String refreshToken;
    /**
     * Null means the scope key was absent, which differs from a present scope.
     */
    private final ImmutableSet<String> scope;
    /**
     * Never null after build; getExt hands out only deep copies of it.
     */
    private final JsonObject ext;

    /**
     * Private, so only Builder.build constructs a token, after its null checks.
     */
    private OIDCToken(
        @Nonnull final String accessToken,
        @Nonnull final String idToken,
        @Nonnull final String tokenType,
        @Nullable final Long exiresIn,
        @Nullable final String refreshToken,
        @Nullable final ImmutableSet<String> scope,
        @Nonnull final JsonObject ext) {

        this.accessToken = accessToken;
        this.idToken = idToken;
        this.tokenType = tokenType;
        this.exiresIn = exiresIn;
        this.refreshToken = refreshToken;
        this.scope = scope;
        this.ext = ext;
    }

    @Nonnull
    public String getAccessToken() {
        return accessToken;
    }

    @Nonnull
    public String getIdToken() {
        return idToken;
    }

    @Nonnull
    public String getTokenType() {
        return tokenType;
    }

    @Nonnull
    public Optional<Long> getExiresIn() {
        return Optional.ofNullable(exiresIn);
    }

    @Nonnull
    public Optional<String> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    /**
     * Gets the scopes described in this OIDC token.
     *
     * @return the scopes described in this OIDC token, if present; {@link Optional#empty()} otherwise
     */
    @Nonnull
    public Optional<ImmutableSet<String>> getScope() {
        return Optional.ofNullable(scope);
    }

    @Nonnull
    public JsonObject getExt() {
        // Returns a deep copy, so edits a caller makes to the result do not reach the token's
        // stored object.
        return ext.deepCopy();
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters store values as given without checks; all validation is deferred to build.
     */
    public static class Builder {
        private String accessToken;
        private String idToken;
        private String tokenType;
        private Long expiresIn;
        private String refreshToken;
        private ImmutableSet<String> scope;
        private JsonObject ext;

        private Builder() {
        }

        @Nonnull
        public Builder accessToken(@Nonnull final String accessToken) {
            this.accessToken = accessToken;

            return this;
        }

        @Nonnull
        public Builder idToken(@Nonnull final String idToken) {
            this.idToken = idToken;

            return this;
        }

        @Nonnull
        public Builder tokenType(@Nonnull final String tokenType) {
            this.tokenType = tokenType;

            return this;
        }

        @Nonnull
        public Builder expiresIn(@Nullable final Long expiresIn) {
            this.expiresIn = expiresIn;

            return this;
        }

        @Nonnull
        public Builder refreshToken(@Nullable final String refreshToken) {
            this.refreshToken = refreshToken;

            return this;
        }

        @Nonnull
        public Builder scope(@Nullable final ImmutableSet<String> scope) {
            this.scope = scope;

            return this;
        }

        @Nonnull
        public Builder ext(@Nullable final JsonObject ext) {
            this.ext = ext;

            return this;
        }

        /**
         * Builds a {@link OIDCToken} from the property values of this builder.
         *
         * @return a {@link OIDCToken} from the property values of this builder
         */
        @Nonnull
        public OIDCToken build() {
            // A missing required value surfaces here as a NullPointerException with this message,
            // not when the setter was called.
            Objects.requireNonNull(this.accessToken, "Access token cannot be null");
            Objects.requireNonNull(this.idToken, "ID token cannot be null");
            Objects.requireNonNull(this.tokenType, "Token type cannot be null");

            // Falls back to an empty object so the token's ext field is never null.
            final JsonObject ext = this.ext == null
                ? new JsonObject()
                : this.ext;

            return new OIDCToken(this.accessToken, this.idToken, this.tokenType, this.expiresIn, this.refreshToken, this.scope, ext);
        }
    }

    /**
     * Type adapter for JSON serialization and deserialization of {@link OIDCToken}.
     */
    public static class GsonAdapter implements JsonDeserializer<OIDCToken>, JsonSerializer<OIDCToken> {
        /**
         * Package-private, so other classes in this package can use the same member names.
         */
        static final String ACCESS_TOKEN = "access_token";
        static final String ID_TOKEN = "id_token";
        static final String TOKEN_TYPE = "token_type";
        static final String EXPIRES_IN = "expires_in";
        static final String REFRESH_TOKEN = "refresh_token";
        static final String SCOPE = "scope";

        @Override
        public OIDCToken deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {

            JsonObject jsonObject = json.getAsJsonObject();

            // These three required members are read without a has check, unlike the optional
            // members below.
            String accessToken = jsonObject.get(ACCESS_TOKEN).getAsString();
            String idToken = jsonObject.get(ID_TOKEN).getAsString();
            String tokenType = jsonObject.get(TOKEN_TYPE).getAsString();
            // Optional members are read only when the key is present; otherwise the field stays
            // null.
            Long expiresIn = jsonObject.has(EXPIRES_IN) ? jsonObject.get(EXPIRES_IN).getAsLong(): null;
            String refreshToken = jsonObject.has(REFRESH_TOKEN) ? jsonObject.get(REFRESH_TOKEN).getAsString(): null;
            // Splits on runs of whitespace and drops duplicates. For example, "openid profile
            // openid" becomes {openid, profile}. A string starting with whitespace gives a leading
            // empty element, so " openid" becomes {"", openid}.
            ImmutableSet<String> scope = jsonObject.has(SCOPE) ? ImmutableSet.copyOf(jsonObject.get(SCOPE).getAsString().split("\\s+")): null;

            // ext receives the whole parsed object, so getExt on the result also contains the
            // standard members such as access_token.
            return OIDCToken.builder()
                .accessToken(accessToken)
                .idToken(idToken)
                .tokenType(tokenType)
                .expiresIn(expiresIn)
                .refreshToken(refreshToken)
                .scope(scope)
                .ext(jsonObject)
                .build();
        }

        @Override
        public JsonElement serialize(OIDCToken src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            // Required members are always written, since build guaranteed they are non-null.
            jsonObject.addProperty(ACCESS_TOKEN, src.getAccessToken());
            jsonObject.addProperty(ID_TOKEN, src.getIdToken());
            jsonObject.addProperty(TOKEN_TYPE, src.getTokenType());
            src.getExiresIn().ifPresent(expiresIn -> jsonObject.addProperty(EXPIRES_IN, expiresIn));
            src.getRefreshToken().ifPresent(refreshToken -> jsonObject.addProperty(REFRESH_TOKEN, refreshToken));
            // Joins the set with single spaces in its iteration order. For example, {openid,
            // profile} becomes "openid profile", which deserialize splits back into the same set.
            src.getScope().ifPresent(scope -> jsonObject.addProperty(SCOPE, Strings.join(" ", scope.asList())));

            // set extension values first so they can be overwritten by the required properties
            JsonObject ext = src.getExt();
            // src.getExt() supplies a deep copy, so whatever merge does to its arguments, the
            // token's own stored extension object is left unchanged.
            return JsonUtilities.merge(ext, jsonObject);
        }
    }
}
