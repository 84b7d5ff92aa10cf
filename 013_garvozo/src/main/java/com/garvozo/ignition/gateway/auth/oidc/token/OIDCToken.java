/*
 * Holds the tokens returned by an OIDC token endpoint: the access token, ID token and token type
 * are required, while expiry, refresh token and scope are optional. Instances are created only
 * through Builder, whose build passes every field to the private constructor, where the null
 * checks run. GsonAdapter maps between this class and the token-response JSON and keeps the
 * complete received object in ext, so serialisation can write back properties the class has no
 * field for. ext is deep-copied on the way in and on the way out, so the stored object cannot be
 * changed from outside.
 */
package com.garvozo.ignition.gateway.auth.oidc.token;

import com.google.common.collect.ImmutableList;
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

public class OIDCToken {


    private final String accessToken;
    private final String idToken;
    private final String tokenType;
    /**
     * Value of expires_in; null when the response had none.
     */
    private final Long expiresIn;
    private final String refreshToken;
    /**
     * Scope tokens split from the space-separated scope string; null rather than empty when scope
     * was absent.
     */
    private final ImmutableList<String> scope;
    /**
     * Never null: a null input becomes an empty object.
     */
    private final JsonObject ext;

    private OIDCToken(
        String accessToken,
        String idToken,
        String tokenType,
        Long expiresIn,
        String refreshToken,
        ImmutableList<String> scope,
        JsonObject ext)
    {
        this.accessToken = Objects.requireNonNull(accessToken,
            "accessToken cannot be null");
        this.idToken = Objects.requireNonNull(idToken,
            "idToken cannot be null");
        this.tokenType = Objects.requireNonNull(tokenType,
            "tokenType cannot be null");
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.scope = scope;
        // Copying here and again in getExt means neither the builder's object nor a caller's copy
        // can alter this token after construction.
        this.ext = ext == null ? new JsonObject() : ext.deepCopy();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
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

    public Optional<ImmutableList<String>> getScope() {
        return Optional.ofNullable(scope);
    }

    public JsonObject getExt() {
        return ext.deepCopy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OIDCToken oidcToken = (OIDCToken) o;
        return Objects.equals(this.accessToken, oidcToken.accessToken) &&
            Objects.equals(this.idToken, oidcToken.idToken) &&
            Objects.equals(this.tokenType, oidcToken.tokenType) &&
            Objects.equals(this.expiresIn, oidcToken.expiresIn) &&
            Objects.equals(this.refreshToken, oidcToken.refreshToken) &&
            Objects.equals(this.scope, oidcToken.scope) &&
            Objects.equals(this.ext, oidcToken.ext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            accessToken,
            idToken,
            tokenType,
            expiresIn,
            refreshToken,
            scope,
            ext);
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Mutable and unchecked: the setters accept any value, including null, and a missing required
     * field only surfaces as a NullPointerException from build.
     */
    public static class Builder {
        private String accessToken;
        private String idToken;
        private String tokenType;
        private Long expiresIn;
        private String refreshToken;
        private ImmutableList<String> scope;
        private JsonObject ext;


        private Builder() {
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder idToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public Builder tokenType(String tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        public Builder expiresIn(Long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public Builder scope(ImmutableList<String> scope) {
            this.scope = scope;
            return this;
        }

        public Builder ext(JsonObject ext) {
            this.ext = ext;
            return this;
        }

        public OIDCToken build() {
            return new OIDCToken(
                accessToken,
                idToken,
                tokenType,
                expiresIn,
                refreshToken,
                scope,
                ext);
        }
    }

    public static class GsonAdapter implements JsonDeserializer<OIDCToken>, JsonSerializer<OIDCToken> {
        static final String ACCESS_TOKEN_PROP = "access_token";
        static final String ID_TOKEN_PROP = "id_token";
        static final String TOKEN_TYPE_PROP = "token_type";
        static final String EXPIRES_IN_PROP = "expires_in";
        static final String REFRESH_TOKEN_PROP = "refresh_token";
        static final String SCOPE_PROP = "scope";

        @Override
        public OIDCToken deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // The three required properties are read without a has() check, unlike the optional
            // ones below.
            String accessToken = jsonObject.get(ACCESS_TOKEN_PROP).getAsString();
            String idToken = jsonObject.get(ID_TOKEN_PROP).getAsString();
            String tokenType = jsonObject.get(TOKEN_TYPE_PROP).getAsString();
            Long expiresIn = jsonObject.has(EXPIRES_IN_PROP) ?
                jsonObject.get(EXPIRES_IN_PROP).getAsLong() :
                null;
            String refreshToken = jsonObject.has(REFRESH_TOKEN_PROP) ?
                jsonObject.get(REFRESH_TOKEN_PROP).getAsString() :
                null;
            // Splits on runs of whitespace, so "openid  profile email" gives [openid, profile,
            // email]; a leading space gives an empty first element, per String.split.
            ImmutableList<String> scope = jsonObject.has(SCOPE_PROP) ?
                ImmutableList.copyOf(jsonObject.get(SCOPE_PROP).getAsString().split("\\s+")) :
                null;

            // The whole input object, including the known properties, becomes ext, so the token
            // keeps every property it was parsed from.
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
            jsonObject.addProperty(ACCESS_TOKEN_PROP, src.getAccessToken());
            jsonObject.addProperty(ID_TOKEN_PROP, src.getIdToken());
            jsonObject.addProperty(TOKEN_TYPE_PROP, src.getTokenType());
            // Optional properties are written only when present; scope is joined back with single
            // spaces.
            src.getExpiresIn().ifPresent(expiresInProp -> jsonObject.addProperty(EXPIRES_IN_PROP, expiresInProp));
            src.getRefreshToken().ifPresent(refreshTokenProp -> jsonObject.addProperty(REFRESH_TOKEN_PROP, refreshTokenProp));
            src.getScope().ifPresent(scopeProp -> jsonObject.addProperty(SCOPE_PROP, String.join(" ", scopeProp)));

            // getExt returns a copy, so whatever merge does to its arguments leaves the token's
            // own ext untouched.
            JsonObject ext = src.getExt();

            // JsonUtilities.merge decides how keys present in both the original properties and the
            // rebuilt ones are combined.
            return JsonUtilities.merge(ext, jsonObject);
        }
    }
}
