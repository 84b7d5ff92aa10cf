// Stands in for com.garvozo.metro.common.ConnectionEvent of the gateway network library.
package com.garvozo.metro.common;

/**
 * A change of a connection's status.
 */
public class ConnectionEvent {
    public enum ConnectStatus { Unknown, Connecting, Running, Faulted, AccessDenied, RequestRestart, Shutdown }

    private final Connection source;
    private final ConnectStatus oldStatus;
    private final ConnectStatus newStatus;
    private final String message;

    public ConnectionEvent(Connection source, ConnectStatus oldStatus, ConnectStatus newStatus, String message) {
        this.source = source;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.message = message;
    }

    public Connection getSource() {
        return source;
    }

    public ConnectStatus getOldStatus() {
        return oldStatus;
    }

    public ConnectStatus getNewStatus() {
        return newStatus;
    }

    public String getMessage() {
        return message;
    }
}
