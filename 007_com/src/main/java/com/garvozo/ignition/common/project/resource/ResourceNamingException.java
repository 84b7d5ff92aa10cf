/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.garvozo.ignition.common.project.resource;

public class ResourceNamingException extends Exception {

    public ResourceNamingException(String message) {
        super(message);
    }

}
