/*
 * Naming failure raised for an invalid name, quoting that name.
 */
package com.garvozo.ignition.common.resourcecollection;

public class NameInvalidException extends ResourceNamingException {
    public NameInvalidException(String name) {
        super("Name '" + name + "' is invalid");
    }
}
