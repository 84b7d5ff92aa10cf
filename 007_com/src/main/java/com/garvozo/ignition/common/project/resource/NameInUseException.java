/*
 * Signals that a requested resource name is already taken.
 */
package com.garvozo.ignition.common.project.resource;

public class NameInUseException extends ResourceNamingException {

    public NameInUseException(String name) {
        super("Name '" + name + "' already in use.");
    }
}
