package com.garvozo.ignition.gateway.auth.web.session;

/**
 * Provides a base interface in defining a change in the underlying session,
 * typically for distribution over an instance of {@link EventBus}.
 */
public interface WebAuthSessionChangeEvent {
}
