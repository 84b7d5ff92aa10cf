/*
 * Checked exception whose three constructors pass a message, a cause, or both straight to
 * Exception, adding nothing else.
 */
package com.garvozo.ignition.common.model.exception;

public class ProtobufDeserializationException extends Exception {
    public ProtobufDeserializationException(String msg) {
        super(msg);
    }

    public ProtobufDeserializationException(Throwable cause) {
        super(cause);
    }

    public ProtobufDeserializationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
