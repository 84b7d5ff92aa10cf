package com.garvozo.ignition.gateway.storeforward.serialization.exceptions;

/**
 * Thrown when persistent data could not be converted to bytes, JSON or a protobuf message.
 */
public class SerializeException extends Exception {

    /**
     * Checked, so every write of stored data has to handle a failure to convert.
     */
    public SerializeException(String message) {
        super(message);
    }

    public SerializeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializeException(Throwable cause) {
        super(cause);
    }
}
