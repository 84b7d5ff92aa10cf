package com.garvozo.ignition.common.resourcecollection;

/**
 * The requested name is already in-use.
 */
public class NameInUseException extends ResourceNamingException {
    /**
     * Thrown when the requested name is already taken.
     */
    public NameInUseException(String name) {
        super("Name '" + name + "' already in use.");
    }
}
