package com.garvozo.ignition.common.tags.model;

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

/**
 * A lightweight summary of the state and configuration of a tag provider.
 */
public class TagProviderProps implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The tag provider's nodes are top-level in the tag browser tree. */
    public static final int FLAG_IS_TOPLEVEL = 1 << 2;

    /** The tag provider supports history. */
    public static final int FLAG_SUPPORTS_HISTORY = 1 << 6;

    /** The tag provider reports a runtime status. */
    public static final int FLAG_IS_RUNTIME_STATUS = 1 << 8;

    /** The tag provider provides complex types. */
    public static final int FLAG_PROVIDES_COMPLEX_TYPES = 1 << 9;

    /** True if the provider does NOT accept duplicate names on a same level. */
    public static final int FLAG_AUTO_DELETE_DUPS = 1 << 10;

    /** The tag provider allows backfill. */
    public static final int FLAG_ALLOW_BACKFILL = 1 << 11;

    private String alias;
    private TagPath path;
    private String desc;
    private boolean enabled = true;
    private Flags capabilities = new Flags();
    private EditRights editRights = EditRights.noRights();
    private Set<TagTypeDescriptor> allowedTypes;

    private TagProviderProps() {
    }

    /**
     * The root path for the tag provider.
     *
     * @return The root path component of a provider.
     */
    public TagPath getPath() {
        return path;
    }

    /**
     * Falls back to the root path's source when no alias was set, so a props object with neither
     * alias nor path throws here.
     */
    public String getName() {
        if (alias != null) {
            return alias;
        } else {
            return path.getSource();
        }
    }

    public String getDescription() {
        return desc;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * An arbitrary set of attributes whose meaning is determined by the provider's client.
     *
     * @return An arbitrary set of attributes whose meaning is determined by the provider's client.
     */
    public Flags getAttributes() {
        return capabilities;
    }

    public boolean supportsHistory() {
        return capabilities.hasFlag(FLAG_SUPPORTS_HISTORY);
    }

    public boolean supportsComplexTypes() {
        return capabilities.hasFlag(FLAG_PROVIDES_COMPLEX_TYPES);
    }

    public boolean isRuntime() {
        return capabilities.hasFlag(FLAG_IS_RUNTIME_STATUS);
    }

    public boolean isTopLevel() {
        return capabilities.hasFlag(FLAG_IS_TOPLEVEL);
    }

    /**
     * Security/permission information for the provider.  The edit rights can be used to determine what actions (create/edit/delete)
     * can be performed, both in terms of tag types and specific users or user roles.
     *
     * @return a summary of the permission/edit rights granted by this provider.
     */
    public EditRights getEditRights() {
        return editRights;
    }

    /**
     * A list of tag types that can be created or used within the provider.
     *
     * @return the list of allowed tag types. Will never return a null list.
     */
    public Set<TagTypeDescriptor> getAllowedTypes() {
        // Returns the live set when one exists, so callers can change it; only the empty fallback
        // is immutable.
        return allowedTypes == null ? Collections.emptySet() : allowedTypes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * One instance per builder: build() hands out this same object, so setters called after
         * build() still change it.
         */
        TagProviderProps ret = new TagProviderProps();

        /**
         * Copies through the public getters, so the copy's alias is the other's resolved name even
         * if the other had no alias.
         */
        public Builder copy(TagProviderProps other) {
            name(other.getName())
                .rootPath(other.getPath())
                .desc(other.getDescription())
                .attributes(other.getAttributes())
                .editRights(other.getEditRights())
                .allowedTypes(other.getAllowedTypes())
                .isEnabled(other.isEnabled());
            return this;
        }

        /**
         * Also seeds the root path from the name when none is set yet; call rootPath() afterwards
         * to override it, since calling it before keeps that path.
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

        public Builder attributes(Flags flags) {
            // Copies the raw bits rather than sharing the Flags instance, replacing any flags set
            // earlier with attribute().
            ret.capabilities.setRawValue(flags.getRawValue());
            return this;
        }

        /**
         * Null is ignored so the no-rights default is kept.
         */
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
         * Adds to any types given earlier instead of replacing them; null leaves the set
         * unchanged.
         */
        public Builder allowedTypes(Collection<TagTypeDescriptor> types) {
            if (types != null) {
                if (ret.allowedTypes == null)
                    ret.allowedTypes = new HashSet<>();
                ret.allowedTypes.addAll(types);
            }
            return this;
        }

        public Builder isEnabled(boolean value) {
            ret.enabled = value;
            return this;
        }

        public TagProviderProps build() {
            return ret;
        }
    }

}
