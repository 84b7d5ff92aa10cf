package com.garvozo.ignition.common.config;

import java.util.Set;

/**
 * A special subtype of the BoundPropertySet that tracks which properties
 * were modified in this version.
 */
public interface VersionedPropertySet extends BoundPropertySet {

    /**
     * Shared empty instance, built on top of the empty property set.
     */
    public static final VersionedPropertySet EMPTY = new BasicVersionedPropertySet(PropertySet.EMPTY);

    /**
     * @param property the property to check
     * @return true if the version of this property set was a modification of that property
     */
    boolean isModified(Property<?> property);

    /**
     * @return the set of properties that were considered "modified" in this version
     */
    Set<Property<?>> getModified();
}
