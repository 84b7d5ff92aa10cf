package com.garvozo.ignition.common.tags.config;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>The base implementation of a tag configuration. The internal bound property set is used to store property definitions.
 * A configuration may also encapsulate an arbitrary amount of potential 'child' configurations, which may or may not apply.
 * Whether or not children apply is largely dependent upon the configuration's type.</p>
 *
 * <p>For example, a UDT's children will be its members. So the children will therefore specify the members' existence as well as their config.
 * <em>Note</em> however that the presence of a configuration as a child does not necessarily mean that it will be created;
 * the configuration's state (defined as create, remove, edit, rename) and other properties will determine how it will be treated.</p>
 */
public class BasicTagConfiguration implements Serializable, TagConfiguration {
    private static final long serialVersionUID = 1L;
    private TagPath path;
    /**
     * Every constructor sets this, and a null argument becomes an empty set.
     */
    BoundPropertySet config;
    private boolean removed = false;
    private boolean isNew = false;

    /**
     * Created on the first addChild. Until then getChildren returns an immutable empty list.
     */
    private List<TagConfiguration> children;

    @SuppressWarnings("WeakerAccess")
    public BasicTagConfiguration() {
        this(true);
    }


    protected BasicTagConfiguration(boolean isNew) {
        this.isNew = isNew;
        config = new BasicBoundPropertySet();
    }


    /**
     * Used for deletes. The config is never new and starts with an empty property set.
     */
    protected BasicTagConfiguration(TagPath path, boolean removed) {
        this(false);
        this.path = path;
        this.removed = removed;
    }


    protected BasicTagConfiguration(@Nullable TagPath path, @Nullable BoundPropertySet config, boolean isNew) {
        this.path = path;
        this.config = config != null ? config : new BasicBoundPropertySet();
        this.isNew = isNew;
    }

    @Override
    public BoundPropertySet getTagProperties() {
        return config;
    }

    public static TagConfiguration createEdit(TagPath path) {
        return new BasicTagConfiguration(path, new BasicBoundPropertySet(), false);
    }

    public static TagConfiguration createNew(TagPath path) {
        return createNew(path, new BasicBoundPropertySet());
    }

    /**
     * Reconciles path and Name, ignoring case. For path Folder/A with no Name, Name becomes A,
     * which changes the caller's config. With Name B, the path becomes Folder/B. With Name a,
     * neither changes.
     */
    public static BasicTagConfiguration createNew(TagPath path, BoundPropertySet config) {
        if (config == null) {
            config = new BasicBoundPropertySet();
        }

        // Config Name trumps path name
        if (path != null && !TypeUtilities.equalsIgnoreCase(path.getItemName(), config.getOrDefault(WellKnownTagProps.Name))) {
            if (!config.contains(WellKnownTagProps.Name)) { // Add name if not specified
                config.set(WellKnownTagProps.Name, path.getItemName());
            } else { // use prop name as definitive identifier
                path = path.getParentPath().getChildPath(StringUtils.defaultString(config.getOrDefault(WellKnownTagProps.Name)));
            }
        }

        return new BasicTagConfiguration(path, config, true);
    }

    public static BasicTagConfiguration createEdit(TagPath path, BoundPropertySet config) {
        return new BasicTagConfiguration(path, config, false);
    }

    public static BasicTagConfiguration createDelete(TagPath path) {
        return new BasicTagConfiguration(path, true);
    }


    /**
     * The result is an edit holding only the new Name, so isRename compares that Name with the
     * original last path component.
     */
    public static TagConfiguration createRename(TagPath originalPath, String name) {
        TagConfiguration ret = createEdit(originalPath);
        ret.set(WellKnownTagProps.Name, name);
        return ret;
    }

    public BoundPropertySet getConfig() {
        return config;
    }

    @Override
    public void setNew(boolean val) {
        isNew = val;
    }

    /**
     * Falls back to the path's item name when no Name is set.
     */
    @Override
    public String getName() {
        return getOrElse(WellKnownTagProps.Name, path == null ? null : path.getItemName());
    }

    /**
     * With no stored path, a path is parsed from the Name with a [~] prefix, or null if there is
     * no Name. Only new configs have their stored path rewritten to follow Name. Edits keep the
     * original path, so a rename stays detectable.
     */
    @Override
    public TagPath getPath() {
        String nameProp = get(WellKnownTagProps.Name); // Name is the definitive source of a name, regardless of if the edit config had a name or not
        if (path == null) {
            return nameProp == null ? null : TagPathParser.parseSafe(String.format("[~]%s", nameProp));
        } else {
            // Resolve renames for new configs so the path follows the configured name
            if (isNew && nameProp != null && !path.getItemName().equalsIgnoreCase(nameProp)) {
                path = path.getParentPath().getChildPath(nameProp);
            }
            return path;
        }
    }

    @Override
    public void setPath(TagPath path) {
        this.path = path;
    }

    @Override
    @Nonnull
    public TagObjectType getType() {
        // An unset TagType reads as AtomicTag.
        return getNonNull(WellKnownTagProps.TagType,TagObjectType.AtomicTag);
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

    /**
     * Never true for new configs. The comparison ignores case, so a Name that changes only case is
     * not a rename.
     */
    public boolean isRename() {
        return !isNew && path != null && config != null &&
                !path.getLastPathComponent().equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.Name));
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * A member under this path has its path rewritten relative to this path, and the member is
     * changed in place. Other members keep their paths.
     */
    @Override
    public void addChild(TagConfiguration member) {
        if (children == null) children = new ArrayList<>();

        if (path != null && path.isAncestorOf(member.getPath())) {
            member.setPath(BasicTagPath.subPath(path, member.getPath()));
        }

        children.add(member);
    }

    @Override
    public List<TagConfiguration> getChildren() {
        return children == null ? Collections.emptyList() : children;
    }

    @Override
    public String toString() {
        return String.format("TagEdit[path=%s, removed=%s, new=%s, config=%s, children=%d]",
                path, removed, isNew, config, (children == null ? 0 : children.size()));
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
    public BoundValue getBoundValue(Property<?> prop) {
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

}
