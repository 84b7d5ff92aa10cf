/*
 * Stores one alarm definition, keeping ordinary values in the inherited BasicPropertySet and bound
 * values separately in boundProperties. set(Property, value) drops any binding for that property,
 * and setBoundProperty drops its plain value, so those two calls keep each property in only one
 * store. getProperties and getValues combine both stores, so iterating the definition yields
 * bindings as PropertyValues that hold a BoundAlarmProperty. set(PropertyValue) sends such values
 * back to the binding store, which is what lets the copy constructor carry bindings across.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicAlarmDefinition extends BasicPropertySet implements AlarmDefinition {
    /**
     * setBoundProperties can replace this map, which is why the read methods below check it for
     * null.
     */
    private Map<Property<?>,BoundAlarmProperty> boundProperties = new HashMap<Property<?>, BoundAlarmProperty>();

    public BasicAlarmDefinition(){
        super();
    }

    public BasicAlarmDefinition(AlarmDefinition copy) {
        // Each BoundAlarmProperty is rebuilt from its string form and bind type, so the copy does
        // not share binding objects. Other values are reused as they are.
        for (PropertyValue pv : copy ) {
            Property<?> p = pv.getProperty();
            Object o = pv.getValue();
            if (o instanceof BoundAlarmProperty) {
                BoundAlarmProperty bap = (BoundAlarmProperty)o;
                o = new BoundAlarmProperty(bap.getStringRepresentation(), ((BoundAlarmProperty) o).getBindType());
            }

            // set(PropertyValue) sends bound values to setBoundProperty and plain ones to the
            // superclass.
            PropertyValue newPV = new PropertyValue(p,o);
            set(newPV);
        }
    }

    public Map<Property<?>, BoundAlarmProperty> getBoundProperties() {
        return boundProperties;
    }

    public void setBoundProperties(Map<Property<?>, BoundAlarmProperty> boundProperties) {
        // The given map is stored as it is, without copying.
        this.boundProperties = boundProperties;
    }

    public String getName() {
        return get(CommonAlarmProperties.Name);
    }

    public void setName(String name) {
        set(CommonAlarmProperties.Name, name);
    }

    public boolean isPropertyBound(Property<?> prop) {
        return boundProperties != null && boundProperties.containsKey(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {

        super.set(prop, value);
        // The binding is removed after the plain value is stored, so the new value replaces any
        // earlier binding.
        boundProperties.remove(prop);

    }

    @Override
    public void set(PropertyValue propValue) {
        if (propValue.getValue() instanceof BoundAlarmProperty)
            setBoundProperty(propValue.getProperty(),(BoundAlarmProperty)propValue.getValue());
        else
            super.set(propValue);
    }

    public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
        // The plain value is removed first so that only the binding remains for this property.
        super.remove(property);
        boundProperties.put(property,value);
    }

    public BoundAlarmProperty getBoundProperty(Property<?> property) {
        return boundProperties.get(property);
    }

    @Override
    public void remove(Property<?> prop) {
        super.remove(prop);
        // Both stores are cleared, so the property disappears whether it held a plain value or a
        // binding.
        boundProperties.remove(prop);
    }

    @Override
    public Collection<Property<?>> getProperties() {
        Collection<Property<?>> sup = super.getProperties();
        if (boundProperties != null && boundProperties.size() != 0) {
            // The superclass collection is copied before the bound keys are appended, so it is not
            // modified.
            List<Property<?>> ret = new ArrayList<Property<?>>(sup);
            ret.addAll(boundProperties.keySet());
            return ret;
        } else {
            return sup;
        }
    }

    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> sup = super.getValues();
        if (boundProperties != null && boundProperties.size() != 0) {
            // Each binding is wrapped as a PropertyValue holding the BoundAlarmProperty, the form
            // that set(PropertyValue) recognizes.
            List<PropertyValue> ret = new ArrayList<PropertyValue>(sup);
            for (Map.Entry<Property<?>,BoundAlarmProperty> e : boundProperties.entrySet())
                ret.add(new PropertyValue(e.getKey(), e.getValue()));
            return ret;
        } else {
            return sup;
        }
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object obj) {
        boolean sup = super.equals(obj);
        // The superclass equality must hold first. After that, the bindings must match in count
        // and in each entry's bound value, and only another BasicAlarmDefinition can pass.
        if (sup && obj instanceof BasicAlarmDefinition) {
            BasicAlarmDefinition other = (BasicAlarmDefinition)obj;

            if (boundProperties == null)
                return other.boundProperties == null;

            if (boundProperties.size() != other.boundProperties.size())
                return false;

            for (Map.Entry<Property<?>,BoundAlarmProperty> e : boundProperties.entrySet())
                if (! (other.isPropertyBound(e.getKey()) && e.getValue().equals(other.getBoundProperty(e.getKey()))) )
                    return false;

            return true;
        }
        return false;
    }

}
