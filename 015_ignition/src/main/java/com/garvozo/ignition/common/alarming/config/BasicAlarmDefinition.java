/*
 * Stores an alarm definition's values in two places: plain values in the inherited property set,
 * and bound values in a separate map. The setters keep a property in only one of these stores.
 * Setting a plain value drops any binding for that property, and binding a property removes its
 * plain value. Reads go through getRaw, which checks bindings first, while getProperties, equals
 * and merge each combine both stores.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class BasicAlarmDefinition extends BasicPropertySet implements AlarmDefinition {
    /**
     * Bound values keyed by property. It can become null only through setBoundProperties;
     * isPropertyBound and getProperties check for that.
     */
    private Map<Property<?>, BoundAlarmProperty> boundProperties = new HashMap<Property<?>, BoundAlarmProperty>();

    /**
     * Create a new empty alarm definition.
     */
    public BasicAlarmDefinition() {
    }

    /*
     * Create a copy of the given alarm definition. Bound properties are copied as new objects so they
     * aren't shared with the source.
     */
    public BasicAlarmDefinition(AlarmDefinition copy) {
        // Each value is re-added through set(PropertyValue), which routes bound values to the
        // binding map and the rest to plain storage. Bound values are rebuilt from their string
        // and bind type, so later edits to one copy's bindings don't reach the other.
        for (PropertyValue pv : copy) {
            Property<?> p = pv.getProperty();
            Object o = pv.getValue();
            if (o instanceof BoundAlarmProperty) {
                BoundAlarmProperty bap = (BoundAlarmProperty) o;
                o = new BoundAlarmProperty(bap.getStringRepresentation(), bap.getBindType());
            }
            PropertyValue newPV = new PropertyValue(p, o);
            this.set(newPV);
        }
    }

    public Map<Property<?>, BoundAlarmProperty> getBoundProperties() {
        return boundProperties;
    }

    public void setBoundProperties(Map<Property<?>, BoundAlarmProperty> boundProperties) {
        this.boundProperties = boundProperties;
    }

    @Override
    public String getName() {
        return get(CommonAlarmProperties.Name);
    }

    @Override
    public void setName(String name) {
        set(CommonAlarmProperties.Name, name);
    }

    @Override
    protected Object getRaw(Property<?> prop) {
        // A binding wins over plain storage, so a caller reading a bound property gets the
        // BoundAlarmProperty object rather than a typed value.
        if (isPropertyBound(prop)) {
            return boundProperties.get(prop);
        }
        return super.getRaw(prop);
    }

    @Override
    public boolean isPropertyBound(Property<?> prop) {
        return boundProperties != null && boundProperties.containsKey(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        super.set(prop, value);
        // Clearing the binding after storing the value turns a bound property into a plain one.
        boundProperties.remove(prop);
    }

    @Override
    public void set(PropertyValue propValue) {
        if (propValue.getValue() instanceof BoundAlarmProperty) {
            setBoundProperty(propValue.getProperty(), (BoundAlarmProperty) propValue.getValue());
        } else {
            // The unchecked cast lets an untyped value through the typed setter, which also clears
            // any binding; the value's type isn't checked here.
            @SuppressWarnings("unchecked")
            Property<Object> prop = (Property<Object>) propValue.getProperty();
            set(prop, propValue.getValue());
        }
    }

    @Override
    public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
        // Removing the plain value first leaves the property in only one store.
        super.remove(property);
        boundProperties.put(property, value);
    }

    @Override
    public BoundAlarmProperty getBoundProperty(Property<?> property) {
        return boundProperties.get(property);
    }

    @Override
    public void remove(Property<?> prop) {
        super.remove(prop);
        boundProperties.remove(prop);
    }

    @Override
    public Collection<Property<?>> getProperties() {
        Collection<Property<?>> sup = super.getProperties();
        if (boundProperties != null && !boundProperties.isEmpty()) {
            // Lists plain properties first, then bound ones; no property appears twice as long as
            // the stores are changed only through the setters here.
            List<Property<?>> ret = new ArrayList<Property<?>>(sup);
            ret.addAll(boundProperties.keySet());
            return ret;
        } else {
            return sup;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Plain values are compared by the superclass first. The bindings must then match key for
        // key, and BoundAlarmProperty equality ignores case in the bound string.
        boolean sup = super.equals(obj);
        if (!sup || !(obj instanceof BasicAlarmDefinition)) {
            return false;
        }
        BasicAlarmDefinition other = (BasicAlarmDefinition) obj;
        if (this.boundProperties == null) {
            return other.boundProperties == null; // true if other is also null, false otherwise
        }
        if (this.boundProperties.size() != other.boundProperties.size()) {
            return false;
        }
        for (Map.Entry<Property<?>, BoundAlarmProperty> e : this.boundProperties.entrySet()) {
            if (!other.isPropertyBound(e.getKey()) || !e.getValue().equals(other.getBoundProperty(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void merge(PropertySet other, boolean localOnly) {
        // Plain values are merged first, and localOnly affects only that step. Each binding from
        // the other definition is then applied, which removes any plain value here for that
        // property. The binding object is stored as returned, not copied.
        super.merge(other, localOnly);
        if (other instanceof AlarmDefinition) {
            AlarmDefinition otherDef = (AlarmDefinition) other;
            for (Property<?> p : otherDef.getProperties()) {
                if (otherDef.isPropertyBound(p)) {
                    setBoundProperty(p, otherDef.getBoundProperty(p));
                }
            }
        }
    }
}
