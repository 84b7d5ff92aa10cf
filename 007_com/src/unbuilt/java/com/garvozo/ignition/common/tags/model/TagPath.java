package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.io.Serializable;

import javax.annotation.Nullable;

public interface TagPath extends Serializable, Comparable<TagPath>, Path {

    @Override
    TagPath getParentPath();

    /**
     * Gets a tagpath representing a path to a child of this tagpath using the child name. This path may not actually exist.
     *
     * @param name The name of the child.
     * @return The child path.
     */
    TagPath getChildPath(@Nullable String name);

    /**
     * Gets a tagpath representing this path with the extension of a property specified.
     *
     * @param property the property to attach.
     * @return this TagPath with the supplied property attached.
     */
    default TagPath getChildPath(Property<?> property) {
        // Wraps this path with a property instead of adding a named child.
        return new PropertyAlteredTagPath(this, property);
    }

    /**
     * Returns the item name (last path component) for this TagPath.
     *
     * @return The item name.
     */
    String getItemName();

    /**
     * Null when the path names a tag rather than one of its properties.
     */
    @Nullable
    Property<?> getProperty();

    /**
     * Returns the provider, source, or archive.
     *
     * @return The source name.
     */
    String getSource();

    /**
     * The full and partial string forms of the path.
     */
    String toStringFull();

    String toStringPartial();
}
