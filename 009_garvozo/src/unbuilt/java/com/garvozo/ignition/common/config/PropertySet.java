package com.garvozo.ignition.common.config;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A set of property values. All a PropertySet amounts to is a generic map, associating property keys of 
 * certain types with arbitrary values. 
 *
 */
public interface PropertySet extends Serializable, Iterable<PropertyValue>, PropertyValueSource {
	
    /**
     * What a missing property yields, and whether the value is coerced, depend on the
     * implementation.
     */
    public <T> T get(Property<T> prop);

    public <T> void set(Property<T> prop, T value);

    /**
     * Sets the property value on this set.
     */
    public void set(PropertyValue propValue);

    /**
     * The given property is removed from this set.
     */
    public void remove(Property<?> prop);

    public int getCount();

    /**
     * Some implementations return a live view and others a copy; composite sets may contain
     * duplicates.
     */
    public Collection<Property<?>> getProperties();

    /**
     * Get a list of PropertyValue objects. Use only as a last resort; maps are usually more efficient,
     * although they don't also contain the Property objects.
     */
    public List<PropertyValue> getValues();

    /**
     * Is local property overriding/extending the inherited property?
     */
    public boolean isExtended(Property<?> prop);

    /**
     * Is this property inheriting some value from the parent set.
     */
    public boolean isInherited(Property<?> prop);

    /**
     * Merge the given property set into ourselves.
     */
    public void merge(PropertySet set);
    
}
