package com.garvozo.ignition.gateway.auth.session;

/**
 * Configuration for the cache of a {@link SessionManager}.
 *
 * @param inactivityTimeout the duration (minutes) of inactivity before the session expires.
 *                          Must be greater than zero, or set to zero to disable inactivity timeout.
 * @param expiry the duration (minutes) after creation for the session to expire.
 *               Must be greater than zero, or set to zero to disable expiry.
 */
public record SessionManagerCacheConfig(long inactivityTimeout, long expiry) {
    /**
     * Thirty minutes of inactivity; an expiry of zero disables absolute expiry in createCache.
     */
    private static final long DEFAULT_INACTIVITY_TIMEOUT = 30L;
    private static final long DEFAULT_EXPIRY = 0L;

    public SessionManagerCacheConfig() {
        this(DEFAULT_INACTIVITY_TIMEOUT, DEFAULT_EXPIRY);
    }

    /**
     * Loads cache configuration from system properties.
     *
     * @param prefix the prefix to apply to the system property keys.
     * @param defaultInactivityTimeout the default inactivity timeout
     *                                 if the system property has not been defined.
     * @param defaultExpiry the default expiration timeout if the system property has not been defined.
     * @return the cache configuration.
     */
    public static SessionManagerCacheConfig fromSystemProperties(
        String prefix,
        long defaultInactivityTimeout,
        long defaultExpiry
    ) {
        // Long.getLong returns the default when the property is missing or not a valid number; a
        // value of zero or less disables that timeout.
        var inactivityTimeout = Long.getLong(prefix + ".inactivityTimeout", defaultInactivityTimeout);
        // The key suffix is "expiration", not "expiry".
        var expiry = Long.getLong(prefix + ".expiration", defaultExpiry);
        return new SessionManagerCacheConfig(inactivityTimeout, expiry);
    }

    /**
     * Loads cache configuration from system properties using defaults.
     *
     * @param prefix the prefix to apply to the system property keys.
     * @return the cache configuration.
     */
    public static SessionManagerCacheConfig fromSystemProperties(String prefix) {
        return fromSystemProperties(prefix, DEFAULT_INACTIVITY_TIMEOUT, DEFAULT_EXPIRY);
    }
}
