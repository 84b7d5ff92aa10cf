package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Contains all the prop data associated with a tag.
 */
public interface TagConfiguration extends BoundPropertySet {

    /**
     * Whether this item is totally new, or edited from existing values.
     */
    boolean isNew();

    /**
     * Set the new status of the item.
     */
    void setNew(boolean value);

    /**
     * Get whether this config is marked for removal.
     */
    boolean isRemoved();

    String getName();

    void setName(String name);

    TagPath getPath();

    void setPath(TagPath path);

    TagObjectType getType();

    void setType(TagObjectType type);

    /**
     * Implementations may return an empty list where getNullableChildren returns null.
     */
    List<? extends TagConfiguration> getChildren();

    @Nullable
    List<? extends TagConfiguration> getNullableChildren();

    void addChild(TagConfiguration child);

    /**
     * Get the subconfig containing tag data properties.
     */
    BoundPropertySet getTagProperties();

}
