package com.garvozo.ignition.gateway.clientcomm;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service that provides access to the collection of currently-active client sessions.
 */
public interface GatewaySessionManager {

    /**
     * Find the session with the given id, or null if there is none.
     */
    @Nullable
    ClientReqSession findSession(String sessionId);

    /**
     * All active sessions; never null.
     */
    @Nonnull
    List<ClientReqSession> findSessions();

    /**
     * Sessions whose scope matches the given scope flags; never null.
     */
    @Nonnull
    List<ClientReqSession> findSessions(int scope);

    /**
     * Returns the session that is associated with the current thread.
     */
    @Nullable
    ClientReqSession getSessionContext();

    /**
     * The number of active client sessions
     */
    int getSessionCount();

    /**
     * Sends the message to the sessions in the given scope. Any failure is passed on to the caller
     * as an exception.
     */
    void sendNotification(int scope, String type, String topic, Serializable message) throws Exception;
}
