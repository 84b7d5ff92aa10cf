package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Property set that allows for inheriting property values, of sorts, from a parent/extended
 * property set. A property that's present in the parent/extended property set that is not overridden
 * in the local set is inherited.
 */
public class ExtendedPropertySet implements PropertySet {


    private PropertySet parent;
    private PropertySet local;






    /**
     * Constructor.
     * @param local the local, extending property set
     * @param parent the property set we are extending
     */
    public ExtendedPropertySet(PropertySet local, PropertySet parent) {
        // A null argument becomes an empty BasicPropertySet, so neither field is ever null through
        // this constructor.
        this.parent = parent == null ? new BasicPropertySet() : parent;
        this.local = local == null ? new BasicPropertySet() : local;
    }



    /**
     * Leaves both fields null until setLocal and setParent are called.
     */
    protected ExtendedPropertySet() {}


    /**
     * the local, extending property set
     */
    public PropertySet getLocal() {
        return local;
    }

    /**
     * the property set we are extending
     */
    public PropertySet getParent() {
        return parent;
    }



    protected void setLocal(PropertySet value) {
        this.local = value == null ? new BasicPropertySet() : value;
    }


    protected void setParent(PropertySet value) {
        this.parent = value == null ? new BasicPropertySet() : value;
    }



    @Override
    public <T> T get(Property<T> prop) {
        // A property held locally always shadows the parent, even when its local value is null.
        return local.contains(prop) ? local.get(prop) : parent.get(prop);
    }


    @Override
    public <T> T getOrDefault(Property<T> prop) {
        // The default is returned only when neither set holds the property.
        if (local.contains(prop)) {
            return local.getOrDefault(prop);
        }
        if (parent.contains(prop)) {
            return parent.getOrDefault(prop);
        }
        return prop.getDefaultValue();
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return contains(property) ? get(property) : value;
    }

    public <T> T getParentProperty(Property<T> prop) {
        return parent.get(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        // Writes go only to the local set; the parent is never modified.
        local.set(prop, value);
    }


    @Override
    public void set(PropertyValue propValue) {
        local.set(propValue);
    }


    @Override
    public void remove(Property<?> prop) {
        // Removes only the local override; a parent value shows through again afterward.
        local.remove(prop);
    }


    @Override
    public boolean contains(Property<?> prop) {
        return local.contains(prop) || parent.contains(prop);
    }


    @Override
    public int getCount() {
        // Counts the union of keys, so a property in both sets counts once.
        return getProperties().size();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        Set<Property<?>> props = new HashSet<Property<?>>();
        props.addAll(parent.getProperties());
        props.addAll(local.getProperties());
        return props;
    }

    @Override
    public List<PropertyValue> getValues() {
        // The parent comes first, so local entries overwrite parent entries with the same property
        // in the map. The result has no defined order.
        List[] vals = new List[]{parent.getValues(), local.getValues()};
        Map<Property<?>, PropertyValue> map = new HashMap<Property<?>, PropertyValue>();
        for (List l : vals) {
            for (Object o : l) {
                PropertyValue pv = (PropertyValue) o;
                map.put(pv.getProperty(), pv);
            }
        }
        return new ArrayList<PropertyValue>(map.values());
    }


    @Override
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }


    /**
     * A null parent returns the extension itself, unwrapped.
     */
    public static PropertySet extend(PropertySet parent, PropertySet extension) {
        if (parent == null) {
            return extension;
        }
        return new ExtendedPropertySet(extension, parent);
    }

    /**
     * Have we overridden the given property from the extended set?
     * @param prop the prop
     */
    @Override
    public boolean isExtended(Property<?> prop) {
        // True only when the property is present both locally and in the parent.
        return local.contains(prop) && isInherited(prop);
    }


    /**
     * Are we inheriting the given property?
     * @param prop the prop
     */
    @Override
    public boolean isInherited(Property<?> prop) {
        // The null check matters only for the protected no-argument constructor path.
        return parent != null && parent.contains(prop);
    }



    @Override
    public String toString() {
        return String.format("ExtendedPropertySet[local=%s,parent=%s]", local, parent);
    }



    @Override
    public void merge(PropertySet other) {
        local.merge(other);
    }
}
