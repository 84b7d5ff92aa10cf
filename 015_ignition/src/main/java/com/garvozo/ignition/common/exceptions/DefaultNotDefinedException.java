package com.garvozo.ignition.common.exceptions;

/**
 * Thrown when an operation names no tag provider and relies on the project's default provider,
 * but the project has none configured.
 */
public class DefaultNotDefinedException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * As an IllegalArgumentException, this is also caught by handlers of that type.
     */
    public DefaultNotDefinedException() {
        super("No provider was specified and no default tag provider is defined.");
    }
}
