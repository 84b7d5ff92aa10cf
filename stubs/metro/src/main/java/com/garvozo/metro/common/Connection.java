// Stands in for com.garvozo.metro.common.Connection of the gateway network library.
package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;

/**
 * A connection to another gateway.
 */
public interface Connection {
    enum Direction { Incoming, Outgoing }

    RemoteSystemId getId();

    ConnectionEvent.ConnectStatus getStatus();

    Direction getDirection();

    /**
     * A property the connection was made with, or learned: for example "remote.address",
     * "outgoing.descr" or "localUUID". Null when it has none.
     */
    String getProperty(String key);

    void shutdown(boolean restart, String reason);

    void addConnectionStateListener(ConnectionStateListener listener);

    void removeConnectionStateListener(ConnectionStateListener listener);
}
