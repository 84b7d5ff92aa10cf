// Stands in for com.garvozo.metro.api.ServerStatus of the gateway network library.
package com.garvozo.metro.api;

/**
 * A known server, the connection it is reached by (null for this gateway itself) and its state.
 */
public interface ServerStatus {
    ServerId getServerId();

    RemoteSystemId getConnectionId();

    ServerState getState();

    static ServerStatus of(ServerId serverId, RemoteSystemId connectionId, ServerState state) {
        record Basic(ServerId getServerId, RemoteSystemId getConnectionId, ServerState getState) implements ServerStatus {
        }
        return new Basic(serverId, connectionId, state);
    }
}
