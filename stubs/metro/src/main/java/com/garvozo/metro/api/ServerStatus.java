// Stands in for com.garvozo.metro.api.ServerStatus of the gateway network library.
package com.garvozo.metro.api;

import java.io.Serializable;

/**
 * A known server, the connection it is reached by (null for this gateway itself) and its state.
 * Serializable, so that web pages can keep one in their models.
 */
public interface ServerStatus extends Serializable {
    ServerId getServerId();

    RemoteSystemId getConnectionId();

    ServerState getState();

    static ServerStatus of(ServerId serverId, RemoteSystemId connectionId, ServerState state) {
        record Basic(ServerId getServerId, RemoteSystemId getConnectionId, ServerState getState) implements ServerStatus {
        }
        return new Basic(serverId, connectionId, state);
    }
}
