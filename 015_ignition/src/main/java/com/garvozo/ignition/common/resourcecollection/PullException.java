package com.garvozo.ignition.common.resourcecollection;

/**
 * Indicates that something went awry during a pull.
 */
public class PullException extends Exception {
    /**
     * Carries only a message; no cause is kept.
     */
    public PullException(String message) {
        super(message);
    }
}
