// Stands in for com.garvozo.metro.api.ServerListener of the gateway network library.
package com.garvozo.metro.api;

/**
 * Told when the state of a server changes.
 */
public interface ServerListener {
    void serverStateChanged(ServerId server, ServerState state);
}
