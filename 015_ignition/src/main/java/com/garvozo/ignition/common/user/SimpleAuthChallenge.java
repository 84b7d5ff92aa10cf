package com.garvozo.ignition.common.user;

import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * Represents a typical authentication challenge. This is used to authenticate a user with a username and password.
 */
public record SimpleAuthChallenge(@NonNull String username, @NonNull String password) implements AuthChallenge {

    public SimpleAuthChallenge {
        Objects.requireNonNull(username);
        Objects.requireNonNull(password);
    }

    @Override
    public String getActor() {
        return username();
    }

    @Override
    public String toString() {
        // Only the username is printed, keeping the password out of logs.
        return "SimpleAuthChallenge{username='%s'}".formatted(username);
    }
}
