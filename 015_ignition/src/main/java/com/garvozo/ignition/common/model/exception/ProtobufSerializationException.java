/*
 * Checked exception whose three constructors pass a message, a cause, or both straight to
 * Exception, adding nothing else.
 */
package com.garvozo.ignition.common.model.exception;

public class ProtobufSerializationException extends Exception {

    public ProtobufSerializationException(String msg) {
        super(msg);
    }

    public ProtobufSerializationException(Throwable cause) {
        super(cause);
    }

    public ProtobufSerializationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
