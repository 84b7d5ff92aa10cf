/*
 * Holds one tag's edit request: a path, a bound property set, and flags marking it as new or
 * removed, with a rename derived from the path and the Name property. Static factories choose the
 * flags. createNew reconciles the path's item name with Name, createEdit and createRename mark
 * existing tags, and createDelete marks a removal with an empty property set. Property reads and
 * writes pass straight to the set, so Name and the path can drift apart, and getPath re-derives
 * the path from Name for new configurations. Child configurations sit in a list that addChild
 * creates on first use.
 */
package com.garvozo.ignition.common.tags.config;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BasicTagConfiguration implements Serializable, TagConfiguration {
    private static final long serialVersionUID = 1L;
    private TagPath path;
    /**
     * Package-private; set by every constructor, and the five-argument one stores whatever it
     * receives, null included.
     */
    BoundPropertySet config;
    private boolean removed = false;
    private boolean isNew = false;

    /**
     * Stays null until addChild or the five-argument constructor sets it; getChildren maps null to
     * an empty list, getNullableChildren does not.
     */
    private List<TagConfiguration> children;

    public BasicTagConfiguration() {
        // A configuration made with no arguments counts as new.
        this(true);
    }

    protected BasicTagConfiguration(boolean isNew) {
        this.isNew = isNew;
        this.config = new BasicBoundPropertySet();
    }

    protected BasicTagConfiguration(TagPath path, boolean removed) {
        // Used by createDelete: not new, removed as given, with an empty property set.
        this(false);
        this.path = path;
        this.removed = removed;
    }

    public BasicTagConfiguration(@Nullable TagPath path, @Nullable BoundPropertySet config, boolean isNew) {
        this.path = path;
        // A null set is replaced so the delegating property methods have a set to work on.
        this.config = config == null
            ? new BasicBoundPropertySet()
            : config;
        this.isNew = isNew;
    }

    public BasicTagConfiguration(
        TagPath tagPath,
        BoundPropertySet config,
        boolean isNew,
        boolean isRemoved,
        List<TagConfiguration> children
    ) {
        this.path = tagPath;
        this.config = config;
        this.isNew = isNew;
        this.removed = isRemoved;
        this.children = children;
    }

    @Override
    public BoundPropertySet getTagProperties() {
        return config;
    }

    public static TagConfiguration createEdit(TagPath path) {
        // Starts with no properties, so only values set afterwards form the edit.
        return new BasicTagConfiguration(path, new BasicBoundPropertySet(), false);
    }

    public static TagConfiguration createNew(TagPath path) {
        return createNew(path, new BasicBoundPropertySet());
    }

    public static BasicTagConfiguration createNew(TagPath path, BoundPropertySet config) {
        // A null config is replaced with an empty set so the reconciliation below can write Name
        // into it.
        if (config == null) {
            config = new BasicBoundPropertySet();
        }

        // If the path isn't null, and the path's itemName doesn't match the name, then reconcile the two.
        if (path != null
            && !TypeUtilities.equalsIgnoreCase(path.getItemName(), config.getOrDefault(WellKnownTagProps.Name))) {
            // If the name isn't present, use the item name as the name.
            if (!config.contains(WellKnownTagProps.Name)) {
                // For example, a path ending in Pump with no Name stores Name as Pump.
                config.set(WellKnownTagProps.Name, path.getItemName());
            }
            // Otherwise, if the name is present and doesn't match, use the name to build a path.
            else {
                // For example, a path ending in Pump with Name Motor becomes the sibling path
                // ending in Motor; defaultString turns a null name into an empty child name.
                path = path.getParentPath().getChildPath(
                    StringUtils.defaultString(config.getOrDefault(WellKnownTagProps.Name))
                );
            }
        }

        return new BasicTagConfiguration(path, config, true);
    }

    public static BasicTagConfiguration createEdit(TagPath path, BoundPropertySet config) {
        return new BasicTagConfiguration(path, config, false);
    }

    public static BasicTagConfiguration createDelete(TagPath path) {
        // Not new, marked removed, with an empty property set.
        return new BasicTagConfiguration(path, true);
    }

    public static TagConfiguration createRename(TagPath originalPath, String name) {
        // The edit is not new, so isRename compares the original path's last component with this
        // name.
        TagConfiguration ret = createEdit(originalPath);
        ret.set(WellKnownTagProps.Name, name);
        return ret;
    }

    public BoundPropertySet getConfig() {
        return config;
    }

    @Override
    public void setNew(boolean val) {
        this.isNew = val;
    }

    @Override
    public String getName() {
        // The Name property wins; otherwise the path's item name is used, or null when there is
        // neither.
        return getOrElse(WellKnownTagProps.Name, path == null ? null : path.getItemName());
    }

    @Override
    public TagPath getPath() {
        String nameProp = get(WellKnownTagProps.Name);
        if (path == null) {
            // With no stored path, the name is parsed under the [~] prefix, so Name Pump parses
            // [~]Pump; with no name the result is null.
            return nameProp == null ? null : TagPathParser.parseSafe(String.format("[~]%s", nameProp));
        }

        // Only new configurations follow a changed Name; the case-insensitive check stops Pump and
        // pump from rebuilding the path. The rebuilt path is stored back in the field.
        if (isNew && nameProp != null && !path.getItemName().equalsIgnoreCase(nameProp)) {
            path = path.getParentPath().getChildPath(nameProp);
        }
        return path;
    }

    @Override
    public void setPath(TagPath path) {
        this.path = path;
    }

    @Override
    public @NonNull
    TagObjectType getType() {
        // A configuration with no TagType reads as AtomicTag.
        return getNonNull(WellKnownTagProps.TagType, TagObjectType.AtomicTag);
    }

    @Override
    public void setType(TagObjectType type) {
        set(WellKnownTagProps.TagType, type);
    }

    @Override
    public void setName(String name) {
        set(WellKnownTagProps.Name, name);
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    public boolean isRename() {
        // A rename is an existing tag whose last path component differs from Name, ignoring case.
        // New configurations never count: Pump named Motor is a rename, Pump named PUMP is not.
        return !isNew && path != null && config != null
            && !path.getLastPathComponent().equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.Name));
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void addChild(TagConfiguration member) {
        if (children == null) {
            children = new ArrayList<>();
        }

        // A child under this path gets a path relative to it through subPath, and the passed-in
        // member itself is changed; a child outside it keeps its own path.
        if (path != null && path.isAncestorOf(member.getPath())) {
            member.setPath(BasicTagPath.subPath(path, member.getPath()));
        }
        children.add(member);
    }

    @Override
    public List<TagConfiguration> getChildren() {
        // The empty list cannot be modified, so children must be added through addChild.
        return children == null ? Collections.emptyList() : children;
    }

    @Override
    public @Nullable List<? extends TagConfiguration> getNullableChildren() {
        return children;
    }

    @Override
    public String toString() {
        return String.format("TagEdit[path=%s, removed=%s, new=%s, config=%s, children=%d]",
            path, removed, isNew, config, children == null ? 0 : children.size()
        );
    }

    @Override
    public boolean isBound(Property<?> prop) {
        return config.isBound(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        config.set(prop, value);
    }

    @Override
    public void setBoundValue(Property<?> prop, BoundValue value) {
        config.setBoundValue(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        config.set(propValue);
    }

    @Override
    public int getCount() {
        return config.getCount();
    }

    @Override
    public @Nullable BoundValue getBoundValue(Property<?> prop) {
        return config.getBoundValue(prop);
    }

    @Override
    public void remove(Property<?> prop) {
        config.remove(prop);
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        return config.getBoundProperties();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return config.getProperties();
    }

    @Override
    public <T> T get(Property<T> prop) {
        return config.get(prop);
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return config.iterator();
    }

    @Override
    public boolean contains(Property<?> prop) {
        return config.contains(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return config.getOrDefault(prop);
    }

    @Override
    public <T> T getOrElse(Property<T> prop, T value) {
        return config.getOrElse(prop, value);
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        return config.isExtended(prop);
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return config.isInherited(prop);
    }

    @Override
    public boolean equals(Object o) {
        // Compares both flags, path, properties and the children list; a null list and an empty
        // list are unequal because Objects.equal compares them directly.
        if (o instanceof BasicTagConfiguration that) {
            return removed == that.removed
                && isNew == that.isNew
                && Objects.equal(path, that.path)
                && Objects.equal(config, that.config)
                && Objects.equal(children, that.children);
        } else return false;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal configurations get equal hashes.
        return Objects.hashCode(path, config, removed, isNew, children);
    }
}
