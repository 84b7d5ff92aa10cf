/*
 * Holds per-request web login state: a state token, an expiry in epoch seconds and an immutable
 * map of extra values that are read back with a type coercion. A static builder method creates a
 * Builder, which fixes the token and the expiry when it is created; callers then add entries with
 * put and call build. A system property decides whether the error redirect URI is carried inside
 * the token or a bare random value is used instead.
 */
package com.garvozo.ignition.gateway.auth.web.state;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class WebAuthState {
    private final String state;
    private final long exp;
    private final ImmutableMap<String, Object> map;

    private WebAuthState(final String state, final long exp, final ImmutableMap<String, Object> map) {
        this.state = Objects.requireNonNull(state, "state cannot be null");
        this.exp = exp;
        this.map = Objects.requireNonNull(map, "map cannot be null");
    }

    public String state() {
        return state;
    }

    public long exp() {
        return exp;
    }

    /**
     * Returns empty when the key is absent or when coerceGeneric yields null; otherwise it returns
     * the stored value coerced to clazz.
     */
    public <T> Optional<T> get(String key, Class<T> clazz) {
        return Optional.ofNullable(map.get(key)).map(obj -> TypeUtilities.coerceGeneric(obj, clazz));
    }

    public static Builder builder(String app, URI errorRedirectUri) {
        return builder(app, null, errorRedirectUri);
    }

    /**
     * A null sessionless counts as false. When the simple-state property is on, the redirect URI
     * is passed on as null, so the Builder uses a bare random token.
     */
    public static Builder builder(String app, Boolean sessionless, URI errorRedirectUri){
        var isSimple = (boolean) SystemProps.SIMPLE_WEB_AUTH_STATE_ENABLED.getValue();
        return new Builder(app, Boolean.TRUE.equals(sessionless), isSimple ? null : errorRedirectUri);
    }

    public static class Builder {
        private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebAuthState.Builder");
        private static final int DEFAULT_RELAY_STATE_ENTROPY_COUNT = 32;
        private static final Duration DEFAULT_REQUEST_DURATION = Duration.of(5, ChronoUnit.MINUTES);

        private final ImmutableMap.Builder<String, Object> mapBuilder;
        private final String state;
        private final long exp;
        private final String app;
        private final boolean sessionless;

        private static String generateRandomValue() {
            return AuthUtil.generateRandomBase64String(DEFAULT_RELAY_STATE_ENTROPY_COUNT);
        }

        /**
         * Builds a JWT whose jti is a fresh random value and whose uri claim holds the redirect
         * target. If serialization throws, it returns the bare random value, so a token is always
         * produced.
         */
        private static String generateStateToken(URI errorRedirectUri) {
            var random = generateRandomValue();
            var jwtClaims = new JwtClaims();
            jwtClaims.setJwtId(random);
            jwtClaims.setClaim("uri", errorRedirectUri.toString());
            try {
                return AuthUtil.serializeJwt(jwtClaims);
            } catch (JoseException e) {
                LOG.debug("The error redirect URI cannot be set in the relay state JWT", e);
                return random;
            }
        }

        private Builder(String app, boolean sessionless, URI errorRedirectUri) {
            this.app = Objects.requireNonNull(app, "app cannot be null");
            this.sessionless = sessionless;
            this.mapBuilder = ImmutableMap.builder();
            this.state = Optional.ofNullable(errorRedirectUri).map(Builder::generateStateToken).orElseGet(Builder::generateRandomValue);
            // The expiry is fixed here rather than in build: a builder created at epoch second
            // 1000 gives exp 1300, however late build is called.
            this.exp = Instant.now().plus(DEFAULT_REQUEST_DURATION).getEpochSecond();
        }

        public String getApp() {
            return app;
        }

        public boolean isSessionless() {
            return sessionless;
        }

        public String getState() {
            return state;
        }

        public long getExp() {
            return exp;
        }

        /**
         * Guava's builder throws on a null key or value here, and build throws if any key was put
         * twice.
         */
        public Builder put(String key, Object value) {
            mapBuilder.put(key, value);
            return this;
        }

        /**
         * Only state, exp and the entries go into the result; app and sessionless remain on the
         * builder.
         */
        public WebAuthState build() {
            return new WebAuthState(state, exp, mapBuilder.build());
        }
    }
}
