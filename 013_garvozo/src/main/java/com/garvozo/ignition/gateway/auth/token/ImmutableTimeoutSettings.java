package com.garvozo.ignition.gateway.auth.token;

import java.util.Objects;

/**
 * An immutable {@link AuthTokenManager.TimeoutSettings}.
 *
 * @param inactivityTimeout the inactivity timeout, in millis
 * @param timeToLive the time to live, in millis
 */
public record ImmutableTimeoutSettings(long inactivityTimeout, long timeToLive) implements AuthTokenManager.TimeoutSettings {
    /**
     * Constructs a new immutable timeout settings.
     *
     * @param inactivityTimeout the {@link #inactivityTimeout()}
     * @param timeToLive the {@link #timeToLive()}
     */
    public ImmutableTimeoutSettings(Long inactivityTimeout, Long timeToLive) {
        // Boxed arguments are unboxed here, so a null value fails fast with a named message
        // instead of an anonymous unboxing NullPointerException.
        this(
            Objects.requireNonNull(inactivityTimeout, "inactivityTimeout cannot be null").longValue(),
            Objects.requireNonNull(timeToLive, "timeToLive cannot be null").longValue());
    }
}
