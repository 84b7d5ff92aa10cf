package com.garvozo.ignition.common.jsonschema;

/**
 * Thrown when a schema cannot be read, for example because a schema node is not a JSON object.
 */
public class JsonSchemaException extends RuntimeException {
    /**
     * Only this class's version number; bump it if serialized instances must stop being read.
     */
    private static final long serialVersionUID = 1L;

    public JsonSchemaException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the read as the cause, as TypeValidator does for a bad type
     * name.
     */
    public JsonSchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
