/*
 * Holds one token of a parsed tag path, its kind plus optional text, and turns it back into path
 * syntax through toString.
 */
package com.garvozo.ignition.common.sqltags.parser;

/**
 * A single parsed piece of a tag path.
 */
public class TagPathComponent {

    public enum Type {
        PATH_SEPARATOR,
        IDENTIFIER,
        PROPERTY_SEPARATOR,
        SOURCE,
        REL_DIR_UP,
        ARRAY_INDEX
    }

    private Type type;
    private String value;

    /**
     * Used for tokens that carry no text, such as separators, leaving value null.
     */
    TagPathComponent(Type type) {
        this(type, null);
    }

    TagPathComponent(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // Separators and the up-directory token print fixed symbols and ignore value.
        switch (type) {
            case PATH_SEPARATOR:
                return "/";
            case PROPERTY_SEPARATOR:
                return ".";
            case IDENTIFIER:
                return value;
            case REL_DIR_UP:
                return "../";
            case SOURCE:
                // For example, a source whose value is default renders as [default].
                return "[" + value + "]";
            default:
                return "--UNK--";
        }
    }
}
