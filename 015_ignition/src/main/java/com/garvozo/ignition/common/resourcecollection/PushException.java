/*
 * Checked exception for failed pushes, with an optional cause; subclasses supply specific
 * messages.
 */
package com.garvozo.ignition.common.resourcecollection;

public class PushException extends Exception {
    public PushException(String reason) {
        super(reason);
    }

    public PushException(String reason, Throwable t) {
        super(reason, t);
    }
}
