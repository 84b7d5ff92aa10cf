/*
 * Wraps a tag group configuration as a list edit item and tracks whether it has unsaved changes.
 * Items created from a name count as new, and a new item always reports itself as modified until
 * markSaved clears both flags.
 */
package com.garvozo.ignition.designer.tags.taggroup;

import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;

public class GroupConfigEditItem extends ConfigListPanel.EditItem {

    TagGroupConfiguration config;

    boolean isNew = false;
    boolean isModified = false;

    /**
     * Creates a configuration for the given name, also sets the Name property to that value, and
     * marks the item as new.
     */
    public GroupConfigEditItem(String name) {
        this(new TagGroupConfiguration(name, true));
        config.getConfig().set(
            new PropertyValue<>(CommonTagGroupProperties.Name, name)
        );
        isNew = true;
    }

    /**
     * Wraps an existing configuration, for example one produced by the importer, without marking
     * it new or modified.
     */
    GroupConfigEditItem(TagGroupConfiguration config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return config.getName();
    }

    public TagGroupConfiguration getConfig() {
        return config;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isModified() {
        return isNew || isModified;
    }

    public void markSaved() {
        isNew = false;
        isModified = false;
    }

    public void markModified() {
        isModified = true;
    }

}
