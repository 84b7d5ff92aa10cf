package com.garvozo.ignition.gateway.auth.idp;

import java.util.Optional;

/**
 * A {@link WebAuthSessionChangeEvent} is posted on the event bus whenever the {@link WebAuthSessionContext} has changed.
 */
public interface WebAuthSessionChangeEvent {
    /**
     * Login and Logout come from session calls; Settings comes from identity provider
     * configuration changes.
     */
    enum Cause {Login, Logout, Settings}

    Cause getCause();

    default Optional<String> getMessage() {
        return Optional.empty();
    }
}
