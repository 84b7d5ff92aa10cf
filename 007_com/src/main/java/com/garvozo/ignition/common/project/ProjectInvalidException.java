/*
 * Checked exception carrying only a message, declared by the project import methods.
 */
package com.garvozo.ignition.common.project;

public class ProjectInvalidException extends Exception {

    public ProjectInvalidException(String message) {
        super(message);
    }
}
