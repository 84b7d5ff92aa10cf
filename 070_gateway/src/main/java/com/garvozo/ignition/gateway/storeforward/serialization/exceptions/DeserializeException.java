package com.garvozo.ignition.gateway.storeforward.serialization.exceptions;

/**
 * Thrown when persistent data could not be rebuilt from bytes, JSON or a protobuf message.
 */
public class DeserializeException extends Exception {

    /**
     * Checked, so every read of stored data has to handle unreadable input.
     */
    public DeserializeException(String message) {
        super(message);
    }

    public DeserializeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeserializeException(Throwable cause) {
        super(cause);
    }
}
