package com.garvozo.ignition.common;

import java.io.Serializable;

/**
 * A name and a value, both text, such as one row of an information table or one response header.
 */
public class StringPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Display form; a null name or value shows as "null".
        return name + "=" + value;
    }
}
