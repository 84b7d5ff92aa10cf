/*
 * Checked exception carrying only a message, with no other state.
 */
package com.garvozo.ignition.common.project;

public class ProjectPullException extends Exception {

    public ProjectPullException(String message) {
        super(message);
    }
}
