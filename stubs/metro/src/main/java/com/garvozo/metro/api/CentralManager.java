// Stands in for com.garvozo.metro.api.CentralManager of the gateway network library.
package com.garvozo.metro.api;

import com.garvozo.metro.api.Intent;

import java.util.List;

/**
 * The gateway's view of the network: itself, the servers it knows, its services and intents.
 */
public interface CentralManager {
    ServerId getServerAddress();

    ServiceManager getServiceManager();

    ServerState getServerState(ServerId server);

    List<ServerStatus> getServerStatus();

    List<ServerId> getKnownServers();

    /**
     * The server of that id, known from now on if it was not.
     */
    ServerInterface getServer(ServerId server);

    /**
     * The server of that id, or null if it is not known.
     */
    ServerInterface getServerIfKnown(ServerId server);

    void unregisterConnection(RemoteSystemId connectionId, boolean restart, String reason);

    void registerIntent(Intent<?, ?> intent);

    void unregisterIntent(String intentName);

    void addServerListener(ServerListener listener);

    void removeServerListener(ServerListener listener);

    /**
     * The server that the connection leads to, or null.
     */
    ServerId getServerNameForConnection(RemoteSystemId connectionId);
}
