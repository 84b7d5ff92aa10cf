package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.Serializable;

import javax.annotation.Nullable;

@Deprecated
public interface TagPath extends Serializable, Comparable<TagPath>, Path
{
    @Override
    TagPath getParentPath();

    /**
     * Gets a TagPath object that represents a child of this TagPath.
     * @param child the child's name.
     * @return a TagPath object representing the requested child of this TagPath.
     */
    TagPath getChildPath(String child);

    /**
     * Gets the last/item name from this TagPath.
     *
     * @return the last/item name from this TagPath.
     */
    String getItemName();

    /**
     * Gets the TagPath's property. May be null if there is no matching TagProp.
     *
     * @return the TagPath's property.
     */
    @Nullable
    TagProp getProperty();

    /**
     * Gets only the Source part of this TagPath.
     *
     * @return only the Source part of this TagPath. May return null if the source is not applicable.
     */
    String getSource();

    /**
     * Gets only the System part of this TagPath.
     *
     * @return only the System part of this TagPath.
     */
    String getSystem();

    /**
     * Get the complete String representation of this TagPath.
     *
     * @return Get the complete String representation of this TagPath.
     */
    String toStringFull();

    /**
     * Gets the complete String representation of this TagPath without any system.
     * @return the complete String TagPath representation.
     */
    String toStringPartial();

    /**
     * Re-parses the full string form, so the system and source parts carry over into the new path
     * type.
     */
    default com.garvozo.ignition.common.tags.model.TagPath upgrade() {
        return TagPathParser.parseSafe(toStringFull());
    }
}
