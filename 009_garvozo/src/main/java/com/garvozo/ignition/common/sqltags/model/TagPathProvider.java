package com.garvozo.ignition.common.sqltags.model;

/**
 * Interface for objects which know where they lie in the tag tree.
 * Allows getting the path from the object itself.
 */
public interface TagPathProvider {
    /**
     * Lets a caller get an object's location without searching the tree.
     */
    TagPath getPath();
}
