package com.garvozo.ignition.designer.location;

import com.google.common.base.Joiner;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import java.util.Map;

/**
 * Record representing value/reference data with an associated resource scope.
 * Typically used to describe a focused component and where it resides.
 * The provided {@code valueMap} is what {@link Locatable#forward(Object, Location)} and
 * {@link Locatable#locate(Location)} implementations receive.
 */
public record Location(
        ResourceId resourceId,
        Map<String, String> valueMap) {

    /**
     * Takes the resource id and reference map exactly as the tag reference location returns them;
     * nothing here checks them for null.
     */
    public Location(TagReferenceLocation tagReferenceLocation) {
        this(tagReferenceLocation.getResourceId(), tagReferenceLocation.getReferenceMap());
    }

    /**
     * Get the resource's full path.
     *
     * @return discrete resource path object
     */
    public ResourcePath getResourcePath() {
        return resourceId.getResourcePath();
    }

    /**
     * Get the resource type.
     *
     * @return discrete resource type object
     */
    public ResourceType getResourceType() {
        return resourceId.getResourceType();
    }

    /**
     * Does the value map contain this string key?
     *
     * @param key key
     * @return true if the key exists
     */
    public boolean containsKey(String key) {
        return valueMap.containsKey(key);
    }

    /**
     * Get the value mapped to this key or null if none.
     *
     * @param key key
     * @return value, or null
     */
    public String get(String key) {
        // Returns null both for a missing key and for a key mapped to null; use containsKey to
        // tell the two apart.
        return valueMap.get(key);
    }

    @Override
    public String toString() {
        // Renders entries as key:value joined by commas, e.g. {a=1, b=2} gives "{ a:1,b:2 }". The
        // joiner throws on a null key or value.
        return "<Location: %s, { %s }>".formatted(resourceId, Joiner.on(',').withKeyValueSeparator(':').join(valueMap));
    }
}
