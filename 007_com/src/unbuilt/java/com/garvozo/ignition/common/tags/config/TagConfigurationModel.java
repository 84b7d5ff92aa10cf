package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BoundPropertySet;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class represents a tag configuration in a TagProvider. A TagConfigurationModel is different from a TagConfiguration:
 * the former represents a configuration held by a provider,
 * while the latter represents a data object that can be used to create or modify a TagConfigurationModel.
 */
public interface TagConfigurationModel extends TagConfiguration {
    /**
     * Returns if this configuration can be edited by its current source
     *
     * @return if this configuration can be edited by its current source
     */
    boolean isEditable();

    /**
     * Returns if this is an inherited configuration.
     */
    boolean isInherited();

    /**
     * Returns the local configuration of this tag, ignoring any inheritance.
     */
    TagConfiguration getLocalConfiguration();

    /**
     * Returns the inherited configuration of this tag.
     */
    BoundPropertySet getInheritedConfiguration();

    /**
     * Never null; an empty list when there are no children.
     */
    @Nonnull
    @Override
    List<TagConfigurationModel> getChildren();
}
