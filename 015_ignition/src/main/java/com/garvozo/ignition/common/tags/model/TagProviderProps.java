/*
 * Describes a tag provider's identity and capabilities: its alias, root tag path, description,
 * enabled state, capability flags, edit rights and allowed tag types. Instances come only from the
 * nested Builder, which fills one private instance field by field and hands that same object out
 * from build(). Capability queries test single flags in the Flags value. Equality, hashing and
 * toString cover all seven fields, so two props built the same way compare equal.
 */
package com.garvozo.ignition.common.tags.model;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TagProviderProps implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Denotes this provider supports tag hierarchy.
     */
    public static final int FLAG_IS_TOPLEVEL = 4;

    /**
     * Denotes whether this provider supports historical archiving of internal values.
     */
    public static final int FLAG_SUPPORTS_HISTORY = 64;

    /**
     * Denotes whether this provider supports simulated/runtime tags.
     */
    public static final int FLAG_IS_RUNTIME_STATUS = 256;

    /**
     * Denotes whether this provider can expose complex types for tags.
     */
    public static final int FLAG_PROVIDES_COMPLEX_TYPES = 512;

    /**
     * Denotes whether this system may automatically remove duplicate main providers that have the same name.
     */
    public static final int FLAG_AUTO_DELETE_DUPS = 1024;

    /**
     * Denotes whether this provider (connector) supports history backfill.
     */
    public static final int FLAG_ALLOW_BACKFILL = 2048;


    private String alias;
    private TagPath path;
    private String desc;
    private boolean enabled = true;
    /**
     * Starts empty. attribute() turns on one capability constant at a time, and attributes()
     * replaces the whole raw value; each constant is a distinct power of two, so several can be
     * combined.
     */
    private Flags capabilities = new Flags();
    /**
     * Defaults to EditRights.noRights(); the builder skips null arguments and keeps this default.
     */
    private EditRights editRights = EditRights.noRights();
    /**
     * Left null until the builder adds types; getAllowedTypes hands callers an empty set in that
     * case.
     */
    private Set<TagTypeDescriptor> allowedTypes;

    /**
     * Private so that instances are created only through Builder.
     */
    private TagProviderProps() {}

    public TagPath getPath() {
        return path;
    }

    /**
     * Prefers the alias and otherwise falls back to the source of the root path, so a path must
     * have been set. Example: with no alias and a root path whose source is plant, the name is
     * plant.
     */
    public String getName() {
        if (alias != null) {
            return alias;
        }

        return path.getSource();
    }

    public String getDescription() {
        return desc;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Flags getAttributes() {
        return capabilities;
    }


    /**
     * Whether this provider supports an internal historical archive of values.
     */
    public boolean supportsHistory() {
        return capabilities.hasFlag(FLAG_SUPPORTS_HISTORY);
    }

    /**
     * Support for complex types means new data types can be defined and registered per-provider.
     */
    public boolean supportsComplexTypes() {
        return capabilities.hasFlag(FLAG_PROVIDES_COMPLEX_TYPES);
    }

    /**
     * Runtime tags are simulated tags that have no permanence.
     */
    public boolean isRuntime() {
        return capabilities.hasFlag(FLAG_IS_RUNTIME_STATUS);
    }

    // Denotes whether this provider/connector has top-level paths.
    public boolean isTopLevel() {
        return capabilities.hasFlag(FLAG_IS_TOPLEVEL);
    }

    public EditRights getEditRights() {
        return editRights;
    }

    public Set<TagTypeDescriptor> getAllowedTypes() {
        return allowedTypes == null ? Collections.emptySet() : allowedTypes;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field; capabilities, edit rights and allowed types rely on their own
        // equals methods.
        if (o instanceof TagProviderProps that) {
            return (this.enabled == that.enabled) &&
                Objects.equal(this.alias, that.alias) &&
                Objects.equal(this.path, that.path) &&
                Objects.equal(this.desc, that.desc) &&
                Objects.equal(this.capabilities, that.capabilities) &&
                Objects.equal(this.editRights, that.editRights) &&
                Objects.equal(this.allowedTypes, that.allowedTypes);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(alias, path, desc, enabled, capabilities, editRights, allowedTypes);
    }

    @Override
    public String toString() {
        return "TagProviderProps{" +
            "alias='" + alias + '\'' +
            ", path=" + path +
            ", desc='" + desc + '\'' +
            ", enabled=" + enabled +
            ", capabilities=" + capabilities +
            ", editRights=" + editRights +
            ", allowedTypes=" + allowedTypes +
            '}';
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        TagProviderProps ret = new TagProviderProps();

        /**
         * name() runs before rootPath(), so any BasicTagPath that name() creates is replaced by
         * the other props' path. The copied name becomes the alias even if the other props had
         * none, because getName falls back to the path source. Allowed types are added to any
         * already in this builder.
         */
        public Builder copy(TagProviderProps other) {
            return name(other.getName())
                .rootPath(other.getPath())
                .desc(other.getDescription())
                .attributes(other.getAttributes())
                .editRights(other.getEditRights())
                .allowedTypes(other.getAllowedTypes())
                .isEnabled(other.isEnabled());
        }

        /**
         * Sets the alias, and builds a zero-component BasicTagPath from the name only when no root
         * path is set yet, so a path set earlier by rootPath() is kept.
         */
        public Builder name(String name) {
            ret.alias = name;
            if (ret.path == null) {
                ret.path = new BasicTagPath(name);
            }
            return this;
        }

        public Builder rootPath(TagPath path) {
            ret.path = path;
            return this;
        }

        public Builder desc(String value) {
            ret.desc = value;
            return this;
        }

        public Builder attribute(int flag) {
            ret.capabilities.setFlag(flag, true);
            return this;
        }

        /**
         * Copies the raw flag value, replacing any flags set earlier by attribute(); the given
         * Flags object itself is not kept.
         */
        public Builder attributes(Flags flags) {
            ret.capabilities.setRawValue(flags.getRawValue());
            return this;
        }

        public Builder editRights(EditRights rights) {
            if (rights != null) {
                ret.editRights = rights;
            }
            return this;
        }

        public Builder allowedTypes(TagTypeDescriptor... types) {
            return allowedTypes(Arrays.asList(types));
        }

        /**
         * Adds to the set rather than replacing it, so repeated calls accumulate and duplicates
         * collapse in the HashSet; a null collection changes nothing.
         */
        public Builder allowedTypes(Collection<TagTypeDescriptor> types) {
            if (types != null) {
                if (ret.allowedTypes == null) {
                    ret.allowedTypes = new HashSet<>();
                }
                ret.allowedTypes.addAll(types);
            }
            return this;
        }

        public Builder isEnabled(boolean value) {
            ret.enabled = value;
            return this;
        }

        /**
         * Returns the same instance this builder filled; no copy is made.
         */
        public TagProviderProps build() {
            return ret;
        }
    }
}
