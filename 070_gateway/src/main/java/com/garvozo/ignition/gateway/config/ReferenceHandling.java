package com.garvozo.ignition.gateway.config;

/**
 * Dictates how changes to resources containing references are handled.
 */
public enum ReferenceHandling {
    /**
     * Abort the entire operation if the resource contains references.
     */
    ABORT,

    /**
     * Perform the operation, ignoring any references to/from the resource.
     */
    IGNORE,

    /**
     * Perform the operation, allowing references to be updated.
     */
    UPDATE,

}
