package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Represents a path to a tag. The path can refer to a tag that doesn't exist.
 */
public interface TagPath extends Serializable, Comparable<TagPath>, Path {
    /**
     * Overloaded to force implementing classes to override this method. All instances should return a TagPath as
     * opposed to just a regular Path.
     */
    TagPath getParentPath();

    /**
     * Overloaded to force implementing classes to override this method. All instances should return a TagPath as
     * opposed to just a regular Path.
     */
    TagPath getChildPath(@Nullable String nextId);

    // Returns a path pointing at the given property of this path
    default TagPath getChildPath(Property<?> nextId) {
        // The property is carried by a wrapping path, so the path components of this path are
        // reused as they are and no new component is appended.
        return new PropertyAlteredTagPath(this, nextId);
    }

    /**
     * Returns the name of the tag represented by this path.
     * NOTE: This could very well be something different than the last entity in the path. An example of this would
     * occur for a member of an array tag.
     */
    String getItemName();

    /**
     * Returns the property of the underlying tag affected by the path.
     */
    @Nullable Property<?> getProperty();

    /**
     * Returns the source (provider) of the tag path.
     */
    String getSource();

    /**
     * Generates a string representing the full tag path, including itemName and source.
     */
    String toStringFull();

    /**
     * Generates a string representing the tag path without the source component.
     */
    String toStringPartial();
}
