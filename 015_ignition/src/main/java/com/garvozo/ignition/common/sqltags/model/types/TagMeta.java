package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * What a tag provider says about one tag type it accepts: the type, the editing flags for tags of
 * that type (see {@link TagEditingFlags}) and, optionally, the properties that can be bound to.
 */
public class TagMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private ExtendedTagType type;
    /**
     * Tags built with the no-arg constructor start with empty flags rather than null; the
     * three-arg constructor stores whatever it is given, null included.
     */
    private Flags editingFlags = new Flags();
    private Set<TagProp> bindableProperties;

    public TagMeta() {
    }

    public TagMeta(ExtendedTagType type, Flags editingFlags, Set<TagProp> bindableProperties) {
        this.type = type;
        this.editingFlags = editingFlags;
        this.bindableProperties = bindableProperties;
    }

    public ExtendedTagType getType() {
        return type;
    }

    public void setType(ExtendedTagType type) {
        this.type = type;
    }

    public Flags getEditingFlags() {
        return editingFlags;
    }

    public void setEditingFlags(Flags editingFlags) {
        this.editingFlags = editingFlags;
    }

    /**
     * @return the properties that can be bound to on tags of this type, or null when not given.
     */
    public Set<TagProp> getBindableProperties() {
        return bindableProperties;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagMeta other)) {
            return false;
        }
        return Objects.equals(type, other.type)
            && Objects.equals(editingFlags, other.editingFlags)
            && Objects.equals(bindableProperties, other.bindableProperties);
    }

    @Override
    public int hashCode() {
        // Bindable properties are left out of the hash, so metas that differ only in them share a
        // hash but stay unequal. The type enters the hash through its core type.
        return Objects.hash(type == null ? null : type.getCoreType(), editingFlags);
    }
}
