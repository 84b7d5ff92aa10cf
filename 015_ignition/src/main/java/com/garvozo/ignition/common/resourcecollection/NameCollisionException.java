package com.garvozo.ignition.common.resourcecollection;

/**
 * The requested name collides with an existing name.
 */
public class NameCollisionException extends ResourceNamingException {
    /**
     * Thrown when a name would clash with an existing resource name.
     */
    public NameCollisionException(String name) {
        super("Name '" + name + "' would conflict with existing resource name(s).");
    }
}
