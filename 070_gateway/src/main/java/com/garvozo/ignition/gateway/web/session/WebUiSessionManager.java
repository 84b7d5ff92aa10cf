package com.garvozo.ignition.gateway.web.session;

import com.garvozo.ignition.gateway.auth.session.SessionManager;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import java.util.Collection;
import java.util.Optional;

/**
 * System for managing {@link WebUiSession} instances, which store information about the user's current connection
 * to the Gateway and interactive UI.
 */
public interface WebUiSessionManager extends SessionManager {

    /**
     * Returns the web sessions tracked by this server.
     */
    @Override
    Collection<? extends WebUiSession> getSessions();

    /**
     * Returns the web session associated with the provided {@code sessionId}, if it exists.
     *
     * @implSpec This function must not mutate state.
     */
    @Override
    Optional<? extends WebUiSession> getSession(String sessionId);

    /**
     * Returns the web session associated with the {@code requestContext} session, if it exists.
     *
     * @implSpec This function must not mutate state.
     */
    Optional<? extends WebUiSession> findSession(RequestContext requestContext);

}
