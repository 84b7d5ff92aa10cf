// Stands in for com.garvozo.metro.api.ServerState of the gateway network library.
package com.garvozo.metro.api;

/**
 * The state of a server as this gateway sees it.
 */
public enum ServerState {
    /** Not known here at all. */
    NotDefined,
    /** Known, but never reached. */
    Defined_NeverConnected,
    Disconnected,
    Connected;

    public boolean connected() {
        return this == Connected;
    }
}
