package com.garvozo.ignition.gateway.user;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A password expired exception is thrown by user sources when a user is attempting to log in with an expired password.
 */
public class PasswordExpiredException extends Exception {

    // The user source attempted to log against.
    private final String userSource;

    // The username attempted to log in with.
    private final String username;

    /**
     * Creates an Exception with neither user source nor username.
     */
    public PasswordExpiredException() {
        // Both fields null, so both getters return empty.
        this(null, null);
    }

    /**
     * Creates an Exception with user source, but no username.
     * @param userSource the user source.
     */
    public PasswordExpiredException(@Nullable String userSource) {
        this(userSource, null);
    }

    /**
     * Creates an Exception with the given user source and username.
     *
     * @param userSource the user source that was attempted to be authenticated against.
     * @param username the username attempted to log in with.
     */
    public PasswordExpiredException(@Nullable String userSource, @Nullable String username) {
        super("Password is expired.");
        this.userSource = userSource;
        this.username = username;
    }

    public Optional<String> getUserSource() {
        // Empty when no user source was given.
        return Optional.ofNullable(userSource);
    }

    public Optional<String> getUsername() {
        // Empty when no username was given, as with the one and zero argument constructors.
        return Optional.ofNullable(username);
    }
}
