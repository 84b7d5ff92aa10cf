package com.garvozo.ignition.common.tags.paths.parser;

/**
 * Represents a parsed part of a {@link TagPathParser} tag path string.
 * <p>Instances of this class are used internally with the {@link TagPathParser} type.
 * You should not create instances of this class or subclasses.
 *
 *
 * @see com.garvozo.ignition.common.tags.model.TagPath
 * @see TagPathParser
 */
public class TagPathComponent {

    /**
     * Kinds of token the lexer yields; parsing walks these in order and checks each against the
     * one or two before it.
     */
    public static enum Type {
        PATH_SEPARATOR,
        IDENTIFIER,
        PROPERTY_SEPARATOR,
        SOURCE,
        REL_DIR_UP,
        ARRAY_INDEX
    }

    private Type type;
    private String value;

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
        // ARRAY_INDEX has no case here, so it falls through to the "--UNK--" placeholder.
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
                return "[" + value + "]";
        }
        return "--UNK--";
    }


}
