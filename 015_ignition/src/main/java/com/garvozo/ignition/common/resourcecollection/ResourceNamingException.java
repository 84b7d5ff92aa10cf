/*
 * Checked exception that carries only a caller-supplied message, with no extra fields.
 */
package com.garvozo.ignition.common.resourcecollection;

public class ResourceNamingException extends Exception {

    public ResourceNamingException(String message) {
        super(message);
    }

}
