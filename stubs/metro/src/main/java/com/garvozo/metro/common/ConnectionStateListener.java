// Stands in for com.garvozo.metro.common.ConnectionStateListener of the gateway network library.
package com.garvozo.metro.common;

/**
 * Told what happens on a connection.
 */
public interface ConnectionStateListener {
    void connectionChanged(ConnectionEvent event);

    void receivedPing();

    void receivedPing(long pingMillis);

    void reportError(String errorMessage);
}
