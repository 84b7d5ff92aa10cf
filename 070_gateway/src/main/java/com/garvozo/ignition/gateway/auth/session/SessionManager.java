package com.garvozo.ignition.gateway.auth.session;

import java.util.Collection;
import java.util.Optional;

/**
 * Read-only lookup of sessions, either all of them or one by its identifier.
 */
public interface SessionManager {
    /**
     * Returns all sessions.
     */
    Collection<? extends Session> getSessions();

    /**
     * Returns the session with the given ID.
     */
    Optional<? extends Session> getSession(String sessionId);
}
