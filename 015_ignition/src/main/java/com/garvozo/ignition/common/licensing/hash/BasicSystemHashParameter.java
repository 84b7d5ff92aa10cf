/*
 * Holds a fixed key and value, as SystemHash.fromString builds when it reads a hash's string form
 * back.
 */
package com.garvozo.ignition.common.licensing.hash;

import java.io.Serializable;

/**
 * A system hash parameter with a known value.
 */
public class BasicSystemHashParameter implements SystemHashParameter, Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;

    public BasicSystemHashParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Key and value are not URL-encoded here, unlike in SystemHash.toString, and a null value
        // prints as "null".
        return key + "=" + value;
    }
}
