/*
 * Declares a tag configuration layered over inherited settings, with editability and
 * UDT-membership flags.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BoundPropertySet;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * A TagConfiguration that has been supplemented with inherited configuration.
 */
public interface TagConfigurationModel extends TagConfiguration {

    boolean isUdtMember();

    boolean isEditable();

    boolean isInherited();

    TagConfiguration getLocalConfiguration();

    BoundPropertySet getInheritedConfiguration();

    /**
     * Narrows the children to models and promises a non-null list.
     */
    @NonNull
    @Override
    List<TagConfigurationModel> getChildren();

}
