package com.garvozo.ignition.common.tags.config;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import java.io.Serializable;

/**
 * An object describing a named tag group, which consists of a simple name and a property set.
 */
public class TagGroupConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the name the group had when loaded, so a rename can be matched to its old entry;
     * getName returns the target name.
     */
    String name;

    // PropertySet of TagGroup properties
    PropertySet config;

    // whether this TagGroup is new or existing
    boolean isNew = false;

    /**
     * Constructs a TagGroupConfiguration with the given name and an empty PropertySet
     */
    public TagGroupConfiguration(String name, boolean isNew) {
        this.name = name;
        this.isNew = isNew;
        config = new BasicPropertySet();
    }

    /**
     * Constructs a TagGroupConfiguration from a PropertySet
     */
    public TagGroupConfiguration(PropertySet config) {
        // A missing Name property gives an empty original name. isNew stays false here.
        this.name = config.getNonNull(CommonTagGroupProperties.Name, "");
        this.config = config;
    }

    public TagGroupConfiguration(PropertySet config, boolean isNew) {
        this(config);
        this.isNew = isNew;
    }

    public TagGroupConfiguration(String originalName, PropertySet config, boolean isNew) {
        this.name = originalName;
        this.config = config;
        this.isNew = isNew;
    }

    /**
     * Returns the name that was originally associated with this TGC, before being modified.
     *
     * @return the original name
     */
    public String getOriginalName() {
        return name;
    }

    /**
     * Returns the target name for this TGC.
     *
     * @return the target name
     */
    public String getName() {
        // The Name property wins; the original name is used only when Name is unset.
        return config.getOrElse(CommonTagGroupProperties.Name, name);
    }

    public PropertySet getConfig() {
        return config;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TagGroupConfiguration))
            return false;

        TagGroupConfiguration that = (TagGroupConfiguration) o;
        return this.isNew == that.isNew &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, config, isNew);
    }

    @Override
    public String toString() {
        return String.format("TagGroupConfiguration [name=%s, config=%s, isNew=%s]", name, config, isNew);
    }

}
