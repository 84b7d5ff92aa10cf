package com.garvozo.ignition.common.xmlserialization;

/**
 * Thrown when an object cannot be written to, or read back from, its XML serialized form.
 */
public class SerializationException extends Exception {
    /**
     * Fixed so the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public SerializationException() {
        super();
    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
