/*
 * Records pending edits to a property set as two collections: values set locally and properties
 * marked removed. setRaw and remove keep them disjoint, since setting first clears any removal and
 * removing drops any set value. Lookups see only these edits, and the diff always reports nothing
 * as inherited or extended.
 */
package com.garvozo.ignition.common.config;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.pattern.EditDiff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The PropertySetDiff provides the ability to manage diffs between versions of a {@link PropertySet}.
 */
public class PropertySetDiff implements PropertySet, PropertySetEdit {

    Map<Property<?>, Object> modified;
    Set<Property<?>> removed;

    public PropertySetDiff() {
        modified = new HashMap<>();
        removed = new HashSet<>();
    }

    /**
     * A diff source has both collections copied directly, keeping its removals and sharing its
     * value references; any other set contributes just its values through set.
     */
    public PropertySetDiff(PropertySet copy) {
        this();
        if (copy != null) {
            if (copy instanceof PropertySetDiff) {
                PropertySetDiff d = (PropertySetDiff) copy;
                modified.putAll(d.modified);
                removed.addAll(d.removed);
            } else {
                for (PropertyValue pv : copy) {
                    set(pv);
                }
            }
        }
    }

    public boolean isRemoved(Property<?> prop) {
        return removed.contains(prop);
    }

    @Override
    public boolean isModified(Property<?> prop) {
        return modified.containsKey(prop);
    }

    /**
     * A live Guava union view over both collections, so later edits show through it.
     */
    public Set<Property<?>> getModified() {
        return Sets.union(modified.keySet(), removed);
    }

    @Override
    public void revert(Property<?> property) {
        modified.remove(property);
        removed.remove(property);
    }

    public boolean hasChanges() {
        return !removed.isEmpty() || !modified.isEmpty();
    }

    /**
     * A removal takes precedence over any stored value, though setRaw and remove already keep the
     * two apart.
     */
    @Override
    public <T> T get(Property<T> prop) {
        if (removed.contains(prop)) {
            return null;
        }
        return (T) modified.get(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        // Because contains is true for removed properties, a removed one returns null here rather
        // than its default.
        return contains(prop) ? get(prop) : prop.getDefaultValue();
    }

    /**
     * Gets the value for a property. If no such property value exists, returns a designated alternative.
     *
     * @param property property to look for
     * @param value    alternative value if property is missing
     * @param <T>      property value type
     *
     * @return property value, or the given alternative if the property is missing
     */
    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return contains(property) ? get(property) : value;
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        setRaw(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        setRaw(propValue.getProperty(), propValue.getValue());
    }

    protected void setRaw(Property<?> prop, Object value) {
        // Clearing a prior removal first keeps the two collections disjoint; for example set(p,3),
        // remove(p), set(p,4) ends with modified {p=4} and removed empty.
        revert(prop);
        modified.put(prop, value);
    }

    protected Object getRaw(Property<?> prop) {
        return isRemoved(prop) ? null : modified.get(prop);
    }

    @Override
    public void remove(Property<?> prop) {
        modified.remove(prop);
        removed.add(prop);
    }

    @Override
    public boolean contains(Property<?> prop) {
        // True for removed properties too, so it means "has an edit" rather than "has a value";
        // null values count as set.
        return modified.containsKey(prop) || removed.contains(prop);
    }

    /**
     * Counts both modified and removed properties.
     */
    @Override
    public int getCount() {
        // After set(a,1) and remove(b) this is 2, while getProperties holds only a.
        return modified.size() + removed.size();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return modified.keySet();
    }

    /**
     * Returns the internal set rather than a copy, so it reflects later edits.
     */
    public Collection<Property<?>> getRemoved() {
        return removed;
    }

    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<>(modified.size());
        for (Map.Entry<Property<?>, Object> e : modified.entrySet()) {
            ret.add(new PropertyValue(e.getKey(), e.getValue()));
        }
        return ret;
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        return false;
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return false;
    }

    @Override
    public String toString() {
        return String.format(
            "%s[modified=%s,removed=%s]",
            getClass().getSimpleName(),
            modified.toString(),
            removed.toString()
        );
    }

    /**
     * Drops set values that are EditDiff instances reporting no changes, leaving other values,
     * nulls and removals untouched.
     */
    public void compactChanges() {
        Iterator<Map.Entry<Property<?>, Object>> itr = modified.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Property<?>, Object> e = itr.next();
            if (e.getValue() != null
                && e.getValue() instanceof EditDiff
                && !((EditDiff) e.getValue()).hasChanges()) {
                itr.remove();
            }
        }
    }
}
