package com.garvozo.ignition.common.project;

/**
 * Checked exception with a message only and no cause constructor.
 */
public class ProjectPushException extends Exception {

    // constructs a new exception with the specified detail message.
    public ProjectPushException(String message) {
        super(message);
    }
}
