/*
 * Holds one token of a tag path, made of a Type and an optional string value, and renders it back
 * to text in toString.
 */
package com.garvozo.ignition.common.sqltags.parser;

public class TagPathComponent {


    public static enum Type {
        PATH_SEPARATOR,
        IDENTIFIER,
        PROPERTY_SEPARATOR,
        SOURCE,
        REL_DIR_UP;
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

    /**
     * Separators and the up-directory token print fixed text; identifiers print their value, and
     * sources print it in square brackets.
     */
    public String toString(){
        switch(type){
            case PATH_SEPARATOR:return "/";
            case PROPERTY_SEPARATOR:return ".";
            case IDENTIFIER: return value;
            case REL_DIR_UP:return "../";
            case SOURCE: return "[" + value + "]";
            default: return "--UNK--";
        }
    }
}
