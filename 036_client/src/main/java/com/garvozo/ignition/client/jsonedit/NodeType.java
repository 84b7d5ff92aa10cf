/*
 * The kinds of document node, where isObjectOrArray is true only for Object and Array.
 */
package com.garvozo.ignition.client.jsonedit;

public enum NodeType {
    Object,
    Array,
    Value;

    public static boolean isObjectOrArray(NodeType type) {
        return type == Object || type == Array;
    }
}
