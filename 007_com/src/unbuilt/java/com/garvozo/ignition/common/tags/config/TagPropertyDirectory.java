package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Maintains a directory of all legacy and all properties known to be a part of the tags system.
 */
public class TagPropertyDirectory implements PropertyResolver {
    /**
     * Built eagerly, so all built-in properties are registered before first use.
     */
    private final static TagPropertyDirectory INSTANCE = new TagPropertyDirectory();

    public static TagPropertyDirectory getInstance() {
        return INSTANCE;
    }

    //Key is the property's name
    private final Map<String, Property<?>> properties = new HashMap<>();
    //Key is the legacy name, value is the modern one. Both names are lowercase
    private final Map<String, String> legacyAliases = new HashMap<>();
    /**
     * Membership is by property identity or equality, not by name.
     */
    private final Set<Property<String>> internedStringProps = new HashSet<>();
    private final Map<String, Function<TagPath, TagPath>> remappers = new HashMap<>();

    private TagPropertyDirectory() {
        // A later registration with the same lowercase name replaces an earlier one.
        register(PropertyUtils.values(WellKnownTagProps.class, Property.class));
        register(PropertyUtils.values(RuntimeTagProps.class, Property.class));
        register(PropertyUtils.values(EncodingProps.class, Property.class));
        register(PropertyUtils.values(OpcTagTypeProperties.class, Property.class));
        register(PropertyUtils.values(ExpressionTypeProperties.class, Property.class));
        register(PropertyUtils.values(DBTagTypeProperties.class, Property.class));
        register(PropertyUtils.values(ReferenceTagTypeProps.class, Property.class));
        register(PropertyUtils.values(TagHistoryProps.class, Property.class));
        //String values of these properties are interned
        registerInternedStringProp(WellKnownTagProps.TagGroup);
        registerInternedStringProp(WellKnownTagProps.ValueSource);
        //LastChange was renamed to Timestamp, ScanClass to TagGroup
        registerAlias("lastChange", "timestamp");
        registerAlias("scanclass", "taggroup");
    }

    public boolean isInternedStringProp(Property<String> prop) {
        return internedStringProps.contains(prop);
    }

    public void registerInternedStringProp(Property<String> prop) {
        internedStringProps.add(prop);
    }

    public void register(Property<?>[] values) {
        // Always true, since the map is final and set before the constructor runs.
        if (properties != null) {
            for (Property<?> p : values) {
                properties.put(p.getName().toLowerCase(), p);
            }
        }
    }

    /**
     * Registers properties whose names have changed, meaning that references to the old property need
     * to be updated to the new property
     */
    public void registerAlias(String legacyName, String newName) {
        legacyAliases.put(legacyName.toLowerCase(), newName.toLowerCase());
    }

    /**
     * Registers properties whose names have changed, but internal property values need to be remapped to a new
     * property/path.
     */
    public void registerRemapper(Property<?> legacy, Function<TagPath, TagPath> mapper) {
        registerRemapper(legacy.getName(), mapper);
    }


    public void registerRemapper(String legacyName, Function<TagPath, TagPath> mapper) {
        remappers.put(legacyName.toLowerCase(), mapper);
    }

    /**
     * Locates a property by name and returns null if it doesn't exist
     */
    public Property<?> locate(String name) {
        return locate(name, false);
    }

    /**
     * Locates a property by name and returns a property created with an {@link Object} datatype if it doesn't exist
     */
    public Property<?> locateNotNull(String name) {
        return locate(name, true);
    }

    /**
     * Locates and returns a cached version of the given property if one exists. If one does not, then it adds the
     * provided one to the directory and then returns that.
     */
    public Property<?> locateCached(Property<?> property) {
        // A null property yields null and is never stored.
        if (property == null) {
            return null;
        }

        Property<?> real = locate(property.getName(), false);
        if (real == null) {
            real = property;
            // Stored under its lowercase name, so later lookups of any case return this instance.
            properties.put(property.getName().toLowerCase(), property);
        }
        return real;
    }

    /**
     * Locates the provided property in the directory and returns that if available. If not, returns the provided
     * property.
     */
    public Property<?> locateRegistered(Property<?> property) {
        if (property == null) {
            return null;
        }

        Property<?> real = locate(property.getName(), false);
        if (real == null) {
            real = property;
        }
        return real;
    }

    /**
     * Attempts to locate a property. If one does not exist, a new BasicProperty is created if create is true, otherwise
     * this returns null.
     */
    protected Property<?> locate(String name, boolean create) {
        // A null name is treated as empty instead of throwing.
        String key = StringUtils.defaultString(name).toLowerCase();
        Property<?> p = properties.get(key);
        if (p == null) {
            //Try legacy lookup
            String alias = legacyAliases.get(key);
            if (alias != null) {
                key = alias;
                p = properties.get(key);
            }
        }
        if (p == null && create) {
            p = new BasicProperty(name, Object.class);
            // Stored under its lowercase name, or under the modern name when an alias matched.
            properties.put(key, p);
        }
        return p;
    }

    @Override
    public Property<?> resolve(String id) {
        return locate(id);
    }

    /**
     * Checks if the given tag path is in need of remapping or not.
     */
    public boolean isRemappedPath(TagPath path) {
        String key = path != null && path.getProperty() != null ? path.getProperty().getName().toLowerCase() : null;
        // Paths without a property never need remapping.
        if (key != null && (legacyAliases.containsKey(key) || remappers.containsKey(key))) {
            return true;
        }
        return false;
    }

    /**
     * Handles remapping a tag path for a registered legacy property
     *
     * @param path the source tag path equipped with the legacy property
     * @return a new tag path altered with the right property, or the original path if no remapping was done
     */
    public TagPath remapPath(TagPath path) {
        if (path != null && path.getProperty() != null) {
            String key = path.getProperty().getName().toLowerCase();
            // Aliases take priority over remappers registered for the same legacy name.
            if (legacyAliases.containsKey(key)) {
                // Creating on lookup ensures a replacement property always exists even if the new
                // name was never registered.
                return new PropertyAlteredTagPath(path, locate(legacyAliases.get(key), true));
            } else {
                Function<TagPath, TagPath> mapper = remappers.get(key);
                if (mapper != null) {
                    return mapper.apply(path);
                }
            }
        }

        return path;
    }
}
