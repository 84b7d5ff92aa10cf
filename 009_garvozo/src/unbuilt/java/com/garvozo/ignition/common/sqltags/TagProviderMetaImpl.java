/*
 * Describes a tag provider: its name, optional display path, description, a Flags value and the
 * tag types it accepts, held in a map keyed by core type and subtype. Constructors normalise the
 * name and copy the flags, then register each accepted type. Lookups and acceptance checks build
 * the same key through keyFor. intersect and combine derive a new description from two providers:
 * the first keeps the common types with the flags ANDed, and the second keeps all types with the
 * flags ORed.
 */
package com.garvozo.ignition.common.sqltags;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TagProviderMetaImpl implements Serializable, TagProviderMeta {

    private static final long serialVersionUID = 2L;
    private String name, displayPath, description;
    /**
     * Keyed by keyFor, so registering a second type with the same key replaces the first.
     */
    private Map<String, TagMeta> tagTypes = new HashMap<String, TagMeta>();
    private Flags flags = new Flags();

    public TagProviderMetaImpl(String name, String desc) {
        this(name, desc, null, new Flags());
    }

    public TagProviderMetaImpl(String name, String desc, Collection<TagMeta> acceptedTypes) {
        this(name, desc, acceptedTypes, new Flags());
    }

    public TagProviderMetaImpl(String name, String desc, Collection<TagMeta> acceptedTypes, Flags flags) {
        // A slashed name is kept whole as the display path and cut to its last segment, so "a/b/c"
        // gives the name "c"; split drops trailing empty strings, so "a/" gives "a".
        if (name.contains("/")) {
            this.displayPath = name;
            String[] segments = name.split("/");
            name = segments[segments.length - 1];
        }
        this.name = name;
        this.description = desc;
        // Builds a fresh Flags from the given raw value instead of storing the caller's object.
        this.flags = flags == null ? new Flags() : new Flags(flags.rawValue());
        if (acceptedTypes != null) {
            for (TagMeta tm : acceptedTypes) {
                registerTypeType(tm);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String value) {
        this.displayPath = value;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isFlagSet(int flag) {
        return flags.hasFlag(flag);
    }

    public void setFlag(int flag, boolean value) {
        this.flags.setFlag(flag, value);
    }

    public TagProviderMetaImpl setFlag(int flag) {
        setFlag(flag, true);
        return this;
    }

    public TagProviderMetaImpl setFlags(int... flags) {
        for (int i : flags) {
            setFlag(i, true);
        }
        return this;
    }

    public TagProviderMetaImpl clearFlag(int flag) {
        setFlag(flag, false);
        return this;
    }

    @Override
    public Flags getFlags() {
        // Returns the live instance, so changes made through it alter this provider's flags.
        return flags;
    }

    @Override
    public boolean isSystem() {
        return isFlagSet(4);
    }

    @Override
    public boolean hasSubDrivers() {
        return isFlagSet(2);
    }

    @Override
    public boolean hasScanClasses() {
        return isFlagSet(1);
    }

    @Override
    public String toString() {
        return getName();
    }

    protected String keyFor(TagType type, String subType) {
        // Keys are lowercased, so subtypes that differ only in case share one entry, and a null
        // subtype is formatted as the text null.
        return String.format("%s_%s", type.name(), subType).toLowerCase();
    }

    @Override
    public TagMeta getTagMeta(ExtendedTagType type) {
        if (type == null) {
            return null;
        }
        TagMeta ret = tagTypes.get(keyFor(type.getCoreType(), type.getSubType()));
        // An unregistered type still gets a fresh TagMeta for that type with empty editing flags,
        // so a non-null type never yields null; use canAcceptTag to test registration.
        if (ret == null) {
            ret = new TagMeta();
            ret.setType(type);
            ret.setEditingFlags(new Flags());
        }
        return ret;
    }

    @Override
    public boolean canAcceptTag(ExtendedTagType type) {
        // Unlike getTagMeta, this needs a non-null type.
        return tagTypes.containsKey(keyFor(type.getCoreType(), type.getSubType()));
    }

    public void registerTypeType(TagMeta meta) {
        tagTypes.put(keyFor(meta.getType().getCoreType(), meta.getType().getSubType()), meta);
    }

    @Override
    public Collection<TagMeta> getCreatableTagTypes() {
        // Guava's filter returns a live view over the map values, so types registered later appear
        // here if their editing flags report flag 8.
        return Collections2.filter(tagTypes.values(), new Predicate<TagMeta>() {
            @Override
            public boolean apply(TagMeta input) {
                return input.getEditingFlags().hasFlag(8);
            }
        });
    }

    @Override
    public Collection<TagMeta> getTagTypes() {
        return tagTypes.values();
    }

    @Override
    public TagProviderMeta intersect(TagProviderMeta other) {
        Set<TagMeta> types = new HashSet<TagMeta>(getTagTypes());
        // Common types are decided by TagMeta equality, and the result is named Multiple with an
        // empty description.
        types.retainAll(other.getTagTypes());
        TagProviderMetaImpl ret = new TagProviderMetaImpl("Multiple","",types);
        ret.flags = flags.and(other.getFlags());
        return ret;
    }

    @Override
    public TagProviderMeta combine(TagProviderMeta other){
        TagProviderMetaImpl ret = new TagProviderMetaImpl(getName(), getDescription());
        for (TagMeta tm : getTagTypes()) {
            ret.registerTypeType(tm);
        }
        // The other provider's types are registered last, so on a key clash its TagMeta replaces
        // this one's.
        for (TagMeta tm : other.getTagTypes()) {
            ret.registerTypeType(tm);
        }
        ret.flags = flags.or(other.getFlags());
        return ret;
    }
}
