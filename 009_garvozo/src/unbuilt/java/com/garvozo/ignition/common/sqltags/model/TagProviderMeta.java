/*
 * Describes what a tag provider offers: its names and description, which tag types it holds or can
 * create, and a set of capability flags, with operations to intersect or combine two such
 * descriptions.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.util.Flags;

import java.util.Collection;

public interface TagProviderMeta {
    public String getName();

    public String getDisplayPath();

    public String getDescription();

    public boolean isSystem();

    public boolean hasSubDrivers();

    public Collection<TagMeta> getCreatableTagTypes();

    public Collection<TagMeta> getTagTypes();

    public boolean canAcceptTag(ExtendedTagType type);

    public boolean hasScanClasses();

    public boolean isFlagSet(int code);

    public Flags getFlags();

    public TagMeta getTagMeta(ExtendedTagType tagType);

    public TagProviderMeta intersect(TagProviderMeta other);

    public TagProviderMeta combine(TagProviderMeta other);

    /**
     * Each flag is a distinct single bit, so flags can be OR'd together; for example
     * FLAG_IS_SYSTEM | FLAG_IS_DEFAULT is 0x4 | 0x8 = 0xC.
     */
    public static final int FLAG_HAS_SCANCLASSES = 0x1;
    public static final int FLAG_HAS_DRIVERS = 0x2;
    /**
     * Declared here, but 0x80 sits above FLAG_SUPPORTS_HISTORY (0x40) in bit order.
     */
    public static final int FLAG_HAS_OPCBROWSE = 0x80;
    public static final int FLAG_IS_SYSTEM = 0x4;
    public static final int FLAG_IS_DEFAULT = 0x8;
    public static final int FLAG_IS_DATABASE = 0x10;
    public static final int FLAG_IS_INTERNAL = 0x20;
    public static final int FLAG_SUPPORTS_HISTORY = 0x40;
    public static final int FLAG_IS_RUNTIME_STATUS = 0x100;
    public static final int FLAG_PROVIDES_COMPLEX_TYPES = 0x200;
}
