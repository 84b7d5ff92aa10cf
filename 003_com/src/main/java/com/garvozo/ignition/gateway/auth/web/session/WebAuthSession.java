package com.garvozo.ignition.gateway.auth.web.session;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Lifecycle is startup, then login/logout responses, then shutdown; changes are published as
 * WebAuthSessionChangeEvent on the event bus from getEventBus.
 */
public interface WebAuthSession {
    /**
     * Starts the session.
     */
    void startup();

    /**
     * Shuts down the session.
     */
    void shutdown();

    /**
     * Gets the name of the session, generally the configured name
     * of the identity provider. May not be present if this session
     * entry is used as a stand-in for a session that cannot be instantiated
     * so long as an identity provider is able to be read.
     *
     * @return the name of the session, if available
     */
    @Nonnull
    Optional<String> getName();

    /**
     * Returns the web authentication session context.
     *
     * @return the session context
     */
    @Nonnull
    WebAuthSessionContext getContext();

    /**
     * Handles a successful authentication response.
     *
     * @param responseContext the response trigger for this handler call
     */
    void onLoginResponse(@Nonnull WebAuthResponseContext responseContext);

    /**
     * Handles a successful logout response.
     *
     * @param responseContext the response trigger for this handler call
     */
    void onLogoutResponse(@Nonnull WebAuthResponseContext responseContext);

    /**
     * Optionally performs IdP initiated logout, if possible.
     *
     * @return the logout redirect URI to be used as an IdP endpoint, if present
     */
    Optional<String> logout();

    /**
     * Returns an <em>internal</em> event bus to be used in publishing {@link
     * WebAuthSessionChangeEvent}s.
     * <p/>
     * Impacts of a failure in distributing events are also expected to be
     * handled here by some form of caching, i.e. by the underlying Guava
     * implementation's unhandled exception channel.
     *
     * @return the event bus
     */
    @Nonnull
    EventBus getEventBus();
}
