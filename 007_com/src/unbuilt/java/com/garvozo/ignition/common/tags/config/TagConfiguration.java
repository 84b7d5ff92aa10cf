package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

/**
 * A TagConfiguration defines the configuration for a single tag. The children of a TagConfiguration
 * are child tag configurations, and properties describe the tag itself.
 * <p>
 * A tag's "name" is not the same as its "path". A tag's "path" is the path in the hierarchy to the tag,
 * such as "folder/child", while the tag's "name" is the name of the tag itself, such as "child" in the
 * case of the aforementioned path.
 */
public interface TagConfiguration extends BoundPropertySet {
    /**
     * Returns if this tag is a new edited configuration.
     */
    boolean isNew();

    /**
     * Marks this configuration as newly created in an edit rather than an existing one.
     */
    void setNew(boolean isNew);

    /**
     * Returns if this tag is marked as removed during an edit.
     */
    boolean isRemoved();

    /**
     * Only the last path element, not the full path.
     */
    String getName();

    /**
     * Sets the tag's name.
     */
    void setName(String name);

    /**
     * @return the full path of this tag.
     */
    TagPath getPath();

    /**
     * Sets the path of this tag
     */
    void setPath(TagPath path);

    /**
     * Returns what type of tagobject this is
     */
    TagObjectType getType();

    /**
     * Updates what type of tagobject this is.
     */
    void setType(TagObjectType type);

    /**
     * @return a list of child TagConfigurations. Can be empty.
     */
    List<? extends TagConfiguration> getChildren();

    /**
     * Adds a child to this TagConfiguration.
     */
    void addChild(TagConfiguration child);

    /**
     * Returns all non-children properties that describe the tag
     */
    BoundPropertySet getTagProperties();
}
