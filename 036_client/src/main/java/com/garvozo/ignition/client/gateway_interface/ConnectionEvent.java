package com.garvozo.ignition.client.gateway_interface;

import java.util.EventObject;

/**
 * Tells connection listeners of a change of the gateway connection, with a message for the user
 * (e.g. "Connected to http://host:8088").
 */
public class ConnectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; toString then gives "ConnectionEvent[null]".
     */
    private final String message;

    public ConnectionEvent(Object source, String message) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ConnectionEvent[" + message + "]";
    }
}
