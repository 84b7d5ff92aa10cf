package com.garvozo.ignition.common.sqltags.model;

/**
 * A named object on the tag tree, such as a tag or a folder.
 */
public interface TagObject {
    /**
     * Only a name; the object's position in the tree is not exposed here.
     */
    String getName();
}
