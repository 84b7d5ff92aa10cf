package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.util.Flags;

import java.util.Collection;

public interface TagProviderMeta
{
    /**
     * Flags are single bits meant to be combined with OR; FLAG_HAS_OPCBROWSE at 0x80 sits between
     * 64 and 0x100 even though it is declared third.
     */
    int FLAG_HAS_SCANCLASSES = 1;
    int FLAG_HAS_DRIVERS = 2;
    int FLAG_HAS_OPCBROWSE = 0x80;
    int FLAG_IS_SYSTEM = 4;
    int FLAG_IS_DEFAULT = 8;
    int FLAG_IS_DATABASE = 16;
    int FLAG_IS_INTERNAL = 32;
    int FLAG_SUPPORTS_HISTORY = 64;
    int FLAG_IS_RUNTIME_STATUS = 0x100;
    int FLAG_PROVIDES_COMPLEX_TYPES = 0x200;

    String getName();

    String getDisplayPath();

    String getDescription();

    boolean isSystem();

    boolean supportsEditRoles();

    boolean hasSubDrivers();

    Collection<TagMeta> getCreatableTagTypes();

    Collection<TagMeta> getTagTypes();

    /**
     * Determines whether the specified tag type is supported and valid for this provider.
     *
     * @param tagType the extended tag type to check
     * @return true if this type can exist in this provider, and false otherwise.
     */
    boolean canAcceptTag(ExtendedTagType tagType);

    boolean hasScanClasses();

    boolean isFlagSet(int flagVal);

    Flags getFlags();

    TagMeta getTagMeta(ExtendedTagType tagType);

    /**
     * Both intersect and combine take another provider's metadata and return a new merged
     * description.
     */
    TagProviderMeta intersect(TagProviderMeta th);

    TagProviderMeta combine(TagProviderMeta th);
}
