package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Path;

import java.io.Serializable;

/**
 * A TagPath is a string reference to a tag value.
 *
 * Tag paths are accessed in numerous ways:
 *   getItemName()    returns the node name
 *   getPathLength()  is the entire path length
 *   getParentPath()  is everything but the last child
 *   getProperty()    is the property
 */
public interface TagPath extends Serializable, Comparable<TagPath>, Path {

    /**
     * Returns a tag path with the child item name dropped.
     *
     * @return the parent path to this object
     */
    public TagPath getParentPath();

    /**
     * Returns a tag path with childToAdd appended as the last component.
     *
     * @param childToAdd the name of the child item
     * @return new tag path, the combination of this + childToAdd
     */
    public TagPath getChildPath(String childToAdd);

    /**
     * @deprecated Use {@link #getChildPath(String)}.
     */
    @Deprecated
    public TagPath getChildPath(String childToAdd, boolean folder);

    /**
     * @return just the item name, the last section of the path
     */
    public String getItemName();

    /**
     * @return the property associated with the tag path
     */
    public TagProp getProperty();

    /**
     * @return true if this points to a tag that is a folder
     */
    @Deprecated
    public boolean isFolder();

    /**
     * Implementations must also be Serializable and Comparable through this interface. Of the
     * string forms, only toStringFull includes the provider.
     */
    public String getSource();

    /**
     * Returns the system that this path points to.
     *
     * @return a string representing the "location" of the tag
     */
    public String getSystem();

    /**
     * Returns the full string representation of the tag path, including tag provider,
     * unlike {@link #toString()} which only returns the tag path within the provider.
     */
    public String toStringFull();

    /**
     * Returns the string representation of the tag path within the provider,
     * not including the source/provider id, folder type, or property.
     */
    public String toStringPartial();
}
