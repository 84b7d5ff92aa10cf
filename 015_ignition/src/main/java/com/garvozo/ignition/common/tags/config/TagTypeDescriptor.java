package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A kind of tag that can be created: an object type, refined by a sub id (the value source of an
 * atomic tag, such as "opc", or the type path of a UDT instance), with an optional display name.
 * Descriptors with the same object type and sub id are equal, whatever their display names; a
 * descriptor reads as its display name where it has one.
 */
public class TagTypeDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These equal any descriptor of the same object type with no sub id, even one that carries a
     * display name.
     */
    public static final TagTypeDescriptor FOLDER = new TagTypeDescriptor(TagObjectType.Folder, null, null);
    public static final TagTypeDescriptor UDT_TYPE = new TagTypeDescriptor(TagObjectType.UdtType, null, null);
    public static final TagTypeDescriptor UDT_INST = new TagTypeDescriptor(TagObjectType.UdtInstance, null, null);

    private final TagObjectType objectType;
    private final @Nullable String subId;
    private final @Nullable LocalizedString displayName;

    public TagTypeDescriptor(TagObjectType objectType, @Nullable String subId, @Nullable LocalizedString displayName) {
        this.objectType = objectType;
        this.subId = subId;
        this.displayName = displayName;
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    public @Nullable String getSubId() {
        return subId;
    }

    public @Nullable LocalizedString getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TagTypeDescriptor other)) {
            return false;
        }
        // The display name takes no part in equality or the hash, so renaming a descriptor leaves
        // it the same key.
        return objectType == other.objectType && Objects.equals(subId, other.subId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectType, subId);
    }

    @Override
    public String toString() {
        if (displayName != null) {
            return displayName.toString();
        }
        // Without a display name this is the object type's string, followed by "/" and the sub id
        // when there is one.
        return subId == null ? String.valueOf(objectType) : objectType + "/" + subId;
    }
}
