package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link PropertySet}.
 */
public class BasicPropertySet implements Serializable, ObservablePropertySet {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by Property, so whether two properties count as the same slot depends on Property's
     * equals and hashCode.
     */
    private final Map<Property<?>, Object> values = new HashMap<Property<?>, Object>();
    /**
     * Transient and created lazily, so a deserialized set has no listeners until one is added.
     */
    private transient PropertyChangeSupport changeSupport;

    public BasicPropertySet() {

    }

    /**
     * Initialize ourselves by copying all values of the passed-in PropertySet.
     */
    public BasicPropertySet(PropertySet other) {
        this(other, false);
    }

    public BasicPropertySet(PropertySet other, boolean localOnly) {
        this();
        merge(other, localOnly);
    }

    public BasicPropertySet(PropertyValue... values) {
        this();
        for (PropertyValue v : values) {
            set(v);
        }
    }


    /**
     * Helper method, makes it easy to create a prefilled, valued property set
     */
    public static PropertySet of(PropertyValue... values) {
        BasicPropertySet ret = new BasicPropertySet();
        for (PropertyValue v : values) {
            ret.set(v);
        }
        return ret;
    }


    /**
     * Initialize ourselves via a raw map of Property -> Object. Note the absence of type safety.
     */
    public BasicPropertySet(Map<? extends Property<?>, Object> copy) {
        this();
        // A null or empty map leaves the set empty instead of clearing it or throwing.
        if (copy != null && copy.size() > 0) {
            setRawValueMap(copy);
        }
    }

    /**
     * Gets the internal map holding our properties and their values.
     *
     * @return the internal map. Modifying the returned map will result in the changes being reflected in this
     * PropertySet, and these modifications will NOT cause change events to fire. Modify this at your own risk!
     */
    public Map<Property<?>, Object> getRawValueMap() {
        return values;
    }

    /**
     * Replaces the internal values with those of the provided map. String keys are turned into
     * properties of type Object.
     *
     * @param copy the map to copy. Note that PropertySet itself is not Map<>, so this is a java.util.Map<Property<?>,
     *             Object>.
     */
    public void setRawValueMap(Map<? extends Property<?>, Object> copy) {
        // Clears first, so this replaces the contents instead of merging. Every entry then goes
        // through setImpl, which coerces it and fires events.
        values.clear();
        for (Map.Entry<? extends Property<?>, Object> e : copy.entrySet()) {
            Object key = e.getKey();
            // Plain String keys can arrive through the raw map; each one becomes an Object-typed
            // property with that name.
            if (String.class.isAssignableFrom(key.getClass())) {
                key = new BasicProperty<Object>((String) key, Object.class);
            }
            setImpl((Property) key, e.getValue());
        }
    }


    @Override
    public <T> T get(Property<T> prop) {
        // Coerces on read as well as on write, so a value stored through setDirect or the raw map
        // still comes back as the property's type.
        return (T) TypeUtilities.coerceNullSafe(getRaw(prop), prop.getType());
    }

    /**
     * The stored value of a property, before any coercion; subclasses may hand out a value kept
     * elsewhere, such as a binding.
     */
    protected Object getRaw(Property<?> prop) {
        return values.get(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        // A key that is present but holds null returns null, not the default.
        return contains(prop) ? get(prop) : prop.getDefaultValue();
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return contains(property) ? get(property) : value;
    }


    @Override
    public <T> void set(Property<T> prop, T value) {
        setImpl(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        setImpl(propValue.getProperty(), propValue.getValue());
    }

    /**
     * Implements all our setting logic: the value is coerced via
     * {@link #coerceValue(Property, Object)}, stored, and a change event is fired.
     *
     * @param prop  the property to modify
     * @param value the value to set, without coercion
     */
    protected void setImpl(Property<?> prop, Object value) {
        Object oldValue = values.get(prop);
        Object newValue = coerceValue(prop, value);
        // The old value is read before the put, so the change event carries the real previous
        // value.
        values.put(prop, newValue);
        firePropertyChange(prop, oldValue, newValue);
    }


    /**
     * Turns a value being set into the form stored for the property, via
     * {@link PropertyUtils#coerce(Property, Object)}. Subclasses may post-process the coerced value.
     */
    protected Object coerceValue(Property<?> prop, Object value) {
        return PropertyUtils.coerce(prop, value);
    }

    /**
     * Sets the property value directly without any kind of value translation.
     */
    public void setDirect(Property<?> p, Object value) {
        // Skips coercion and fires no change event; listeners are not told.
        values.put(p, value);
    }

    @Override
    public void remove(Property<?> prop) {
        Object oldValue = values.remove(prop);
        // Fires even when the property was absent; with old and new both null,
        // PropertyChangeSupport suppresses the event.
        firePropertyChange(prop, oldValue, null);
    }

    @Override
    public boolean contains(Property<?> prop) {
        return values.containsKey(prop);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        // A live key view; removing from it changes this set without firing events.
        return values.keySet();
    }

    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<PropertyValue>();
        for (Map.Entry<Property<?>, Object> e : values.entrySet()) {
            ret.add(new PropertyValue(e.getKey(), e.getValue()));
        }
        return ret;
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }



    /**
     * We have no parent properties. This will always return {@code false}.
     */
    @Override
    public boolean isExtended(Property<?> prop) {
        return false;
    }

    /**
     * We have no parent properties. This will always return {@code false}.
     */
    @Override
    public boolean isInherited(Property<?> prop) {
        return false;
    }


    /**
     * Merge values from {@code other} to ourselves.
     */
    @Override
    public void merge(PropertySet other) {
        merge(other, false);
    }

    protected PropertyChangeSupport change() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    protected void firePropertyChange(Property<?> property, Object oldValue, Object newValue) {
        // Without a registered listener no support object exists, so firing costs nothing.
        if (changeSupport != null) {
            changeSupport.firePropertyChange(property.getName(), oldValue, newValue);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Registering any listener, or even removing one, creates the support object.
        change().addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        change().removePropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(Property<?> property, PropertyChangeListener listener) {
        change().addPropertyChangeListener(property.getName(), listener);
    }

    @Override
    public void removePropertyChangeListener(Property<?> property, PropertyChangeListener listener) {
        change().removePropertyChangeListener(property.getName(), listener);
    }

    @Override
    public String toString() {
        return values == null ? "Empty PropertySet" : values.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Any PropertySet implementation can be equal; values are compared through other.get, so
        // coercion on the other side takes part. hashCode is not overridden here.
        if (obj != null && obj instanceof PropertySet) {
            if (this == obj)
                return true;
            PropertySet other = (PropertySet) obj;

            // Equal counts plus every local entry found in other means both sets hold the same
            // keys.
            if (getCount() != other.getCount())
                return false;

            // TODO consider inherited?
            for (Map.Entry<Property<?>, Object> e : values.entrySet()) {
                if (!(other.contains(e.getKey()) && TypeUtilities.equals(e.getValue(), other.get(e.getKey())))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fluent builder of a property set; build() hands out the set itself.
     */
    public static class Builder {
        private final BasicPropertySet propertySet = new BasicPropertySet();

        public <T> Builder set(Property<T> property, T value) {
            propertySet.set(property, value);
            return this;
        }

        public Builder set(PropertyValue value) {
            propertySet.set(value);
            return this;
        }

        public BasicPropertySet build() {
            return propertySet;
        }
    }
}
