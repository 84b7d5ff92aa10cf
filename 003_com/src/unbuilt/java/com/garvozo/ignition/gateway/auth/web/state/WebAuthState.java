/*
 * Holds a relay state token, an expiry in epoch seconds and an immutable key/value map that travel
 * with a web auth request and are checked against its response. Callers get a Builder from
 * builder(), which fixes the token and a five-minute expiry when created, add entries with put,
 * then call build. The token is a random base64 value, or, when an error redirect URI is kept, a
 * serialized JWT carrying that URI with the random value as its ID.
 */
package com.garvozo.ignition.gateway.auth.web.state;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

/**
 * Represents the state object passed through the authentication request and
 * validated against the response for generalized web login and other web
 * authentication request security methods supported by the gateway.
 * <p>
 * Supports storing arbitrary key/value pairs under a base state string value.
 */
public class WebAuthState {
    private final String state;
    private final long exp;
    private final ImmutableMap<String, Object> map;

    private WebAuthState(
            @Nonnull String state,
            long exp,
            @Nonnull ImmutableMap<String, Object> map
    ) {
        this.state = state;
        this.exp = exp;
        this.map = map;
    }

    @Nonnull
    public String state() {
        return state;
    }

    public long exp() {
        return exp;
    }

    /**
     * A missing key gives an empty Optional; a present value is coerced to clazz by
     * TypeUtilities.coerceGeneric.
     */
    @Nonnull
    public <T> Optional<T> get(@Nonnull String key, @Nonnull Class<T> clazz) {
        return Optional.ofNullable(map.get(key))
                .map(obj -> TypeUtilities.coerceGeneric(obj, clazz));
    }

    @Nonnull
    public static Builder builder(@Nonnull String app, @Nullable URI errorRedirectUri) {
        // Setting ignition.webAuthState.simple to true drops the error redirect URI, so the state
        // becomes a plain random value instead of a JWT; any other value, or no property, counts
        // as false.
        String simpleProp = System.getProperty("ignition.webAuthState.simple", "false");
        boolean isSimple = Boolean.parseBoolean(simpleProp);
        return new Builder(app, isSimple ? null : errorRedirectUri);
    }

    public static class Builder {
        private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebAuthState.Builder");

        private static final int DEFAULT_RELAY_STATE_ENTROPY_COUNT = 32;
        private static final Duration DEFAULT_REQUEST_DURATION =
                Duration.of(5, ChronoUnit.MINUTES);

        private final ImmutableMap.Builder<String, Object> mapBuilder;

        private final String state;
        private final long exp;
        private final String app;

        @Nonnull
        private static String generateRandomValue() {
            return AuthUtil.generateRandomBase64String(DEFAULT_RELAY_STATE_ENTROPY_COUNT);
        }

        @Nonnull
        private static String generateStateToken(@Nonnull URI errorRedirectUri) {
            String random = generateRandomValue();

            JwtClaims jwtClaims = new JwtClaims();
            jwtClaims.setJwtId(random);

            jwtClaims.setClaim("uri", errorRedirectUri.toString());

            try {
                return AuthUtil.serializeJwt(jwtClaims);
            } catch (JoseException e) {
                LOG.debug("The error redirect URI cannot be set in the relay state JWT", e);
                // If JWT serialization fails, the plain random value is used so the request can
                // still go ahead, only without the embedded redirect URI.
                return random;
            }
        }

        private Builder(@Nonnull String app, @Nullable URI errorRedirectUri) {
            this.app = app;
            this.mapBuilder = ImmutableMap.builder();

            this.state = Optional.ofNullable(errorRedirectUri)
                    .map(Builder::generateStateToken)
                    .orElseGet(Builder::generateRandomValue);
            // Expiry is computed once here, so a builder created at epoch second 1000 yields exp
            // 1300 no matter when build() runs.
            this.exp = Instant.now().plus(DEFAULT_REQUEST_DURATION).getEpochSecond();
        }

        public String getApp() {
            return app;
        }

        @Nonnull
        public String getState() {
            return state;
        }

        public long getExp() {
            return exp;
        }

        @Nonnull
        public Builder put(@Nonnull String key, @Nonnull Object value) {
            // Guava's ImmutableMap.Builder rejects duplicate keys at build(), so putting the same
            // key twice makes build throw.
            mapBuilder.put(key, value);
            return this;
        }

        @Nonnull
        public WebAuthState build() {
            return new WebAuthState(state, exp, mapBuilder.build());
        }
    }
}
