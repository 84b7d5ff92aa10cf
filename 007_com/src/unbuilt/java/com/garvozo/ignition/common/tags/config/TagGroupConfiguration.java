/*
 * Pairs a tag group's name with its property set and a flag marking it as new. The name captured
 * at construction is kept as the original name, while getName reads the current Name property and
 * falls back to it. Renaming through the config therefore changes getName but not getOriginalName.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import java.io.Serializable;

/**
 * Represents the configuration of a tag group
 */
public class TagGroupConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    PropertySet config;
    /**
     * Stays false unless one of the constructors taking the flag is used.
     */
    boolean isNew = false;

    public TagGroupConfiguration(String name, boolean isNew) {
        this.name = name;
        this.isNew = isNew;
        this.config = new BasicPropertySet();
    }

    public TagGroupConfiguration(PropertySet config) {
        // A missing Name property yields an empty original name rather than null.
        name = config.getNonNull(CommonTagGroupProperties.Name, "");
        this.config = config;
    }

    public TagGroupConfiguration(PropertySet config, boolean isNew){
        this(config);
        this.isNew = isNew;
    }

    public String getOriginalName() {
        return name;
    }

    public String getName() {
        return config.getOrElse(CommonTagGroupProperties.Name, name);
    }

    public PropertySet getConfig() {
        return config;
    }

    /**
     * @return {@code true} if this configuration is new
     */
    public boolean isNew() {
        return isNew;
    }

    @Override
    public String toString() {
        return String.format("TagGroupConfiguration [name=%s, config=%s, isNew=%s]", name, config, isNew);
    }


}
