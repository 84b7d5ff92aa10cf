/*
 * Checked exception for redundancy synchronization failures, carrying a message and optionally the
 * underlying cause.
 */
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancySyncException extends Exception {

    public RedundancySyncException(final String message) {
        super(message);
    }

    public RedundancySyncException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
