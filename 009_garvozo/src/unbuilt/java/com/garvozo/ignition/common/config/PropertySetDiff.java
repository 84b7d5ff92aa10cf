/*
 * Records edits against another property set in two collections: values that were set and
 * properties that were removed. Through this class's methods, setting a property clears its
 * removal and removing it clears its value, so a property sits in at most one collection.
 * contains, getProperties and getValues see only set values, while getCount counts both.
 * isExtended and isInherited are always false.
 */
package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertySetDiff implements PropertySet {
    /**
     * Values assigned in this diff, null included, keyed by property.
     */
    Map<Property<?>, Object> modified;
    /**
     * Properties marked as deleted relative to the underlying set.
     */
    Set<Property<?>> removed;

    public PropertySetDiff() {
        modified = new HashMap<Property<?>, Object>();
        removed = new HashSet<Property<?>>();
    }
    
    public boolean isRemoved(Property<?> prop) {
        return removed.contains(prop);
    }
    
    public boolean isModified(Property<?> prop) {
        return modified.containsKey(prop);
    }
    
    public void unmodify(Property<?> prop) {
        modified.remove(prop);
    }
    
    public boolean hasChanges() {
        return removed.size() > 0 || modified.size() > 0;    
    }
    
    @SuppressWarnings({"unchecked"})
    public <T> T get(Property<T> prop) {
        // null results for removed, unset and set-to-null properties alike; use isRemoved,
        // isModified or contains to tell them apart.
        if (removed.contains(prop))
            return null;
        
        return (T) modified.get(prop);
    }

    public <T> T getOrDefault(Property<T> prop) {
        return contains(prop) ? get(prop) : prop.getDefaultValue();
    }

    public <T> T getOrElse(Property<T> property, T value) {
        return contains(property) ? get(property) : value;
    }

    public <T> void set(Property<T> prop, T value) {
        setRaw(prop, value);
    }

    public void set(PropertyValue propValue) {
        setRaw(propValue.getProperty(), propValue.getValue());
    }
    
    protected void setRaw(Property<?> prop, Object value) {
        // Clearing the removal first keeps the two collections apart.
        removed.remove(prop);
        modified.remove(prop);
        modified.put(prop, value);
    }
    
    protected Object getRaw(Property<?> prop) {
        return isRemoved(prop) ? null : modified.get(prop);
    }
    
    public void remove(Property<?> prop) {
        // Drops any set value so the property is only marked removed.
        modified.remove(prop);
        removed.add(prop);
    }

    /**
     * A removed property is not contained; removal is reported only by isRemoved.
     */
    public boolean contains(Property<?> prop) {
        return modified.containsKey(prop);
    }

    /**
     * Example: two set and one removed gives 3, while getProperties has 2 entries.
     */
    public int getCount() {
        return modified.size() + removed.size();
    }

    public Collection<Property<?>> getProperties() {
        // Returns the map's live key view, which changes with later sets and removes.
        return modified.keySet();
    }
    
    public Collection<Property<?>> getRemoved() {
        // Returns the removal set itself, not a copy.
        return removed;
    }
    
    public List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<PropertyValue>(modified.size());
        for (Map.Entry<Property<?>, Object> e: modified.entrySet())
            ret.add(new PropertyValue(e.getKey(), e.getValue()));
        
        return ret;
    }
    
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }

    public void merge(PropertySet other) {
        for (PropertyValue pv: other.getValues()) {
            set(pv);
        }
    }

    /**
     * A diff stores only changes, so it reports no property as extended or inherited.
     */
    public boolean isExtended(Property<?> prop) {
        return false;
    }

    public boolean isInherited(Property<?> prop) {
        return false;
    }

    @Override
    public String toString() {
        return String.format("PropertySetDiff[modified=%s,removed=%s]", modified.toString(), removed.toString());
    }
}
