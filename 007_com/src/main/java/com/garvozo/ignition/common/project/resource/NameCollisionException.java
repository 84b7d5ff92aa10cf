/*
 * Signals that a proposed resource name would clash with existing names.
 */
package com.garvozo.ignition.common.project.resource;

public class NameCollisionException extends ResourceNamingException {

    public NameCollisionException(String name) {
        super("Name '" + name + "' would conflict with existing resource name(s).");
    }
}
