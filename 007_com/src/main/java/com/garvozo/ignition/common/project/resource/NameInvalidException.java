/*
 * Signals that a proposed resource name was rejected as invalid.
 */
package com.garvozo.ignition.common.project.resource;

public class NameInvalidException extends ResourceNamingException {

    public NameInvalidException(String name) {
        super("Name '" + name + "' is invalid");
    }
}
