package com.garvozo.ignition.gateway.auth.session;

import java.util.Objects;

/**
 * Configuration for a {@link SessionManager}.
 *
 * @param cacheConfig the cache configuration.
 * @param cookieConfig the cookie configuration.
 */
public record SessionManagerConfig(SessionManagerCacheConfig cacheConfig, SessionManagerCookieConfig cookieConfig) {
    /**
     * Both parts are required, so the manager can read cache and cookie settings without null
     * checks.
     */
    public SessionManagerConfig(SessionManagerCacheConfig cacheConfig, SessionManagerCookieConfig cookieConfig) {
        this.cacheConfig = Objects.requireNonNull(cacheConfig, "cacheConfig cannot be null");
        this.cookieConfig = Objects.requireNonNull(cookieConfig, "cookieConfig cannot be null");
    }
}
