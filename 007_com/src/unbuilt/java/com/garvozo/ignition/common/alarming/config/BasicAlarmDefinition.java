/*
 * An alarm definition whose property values live in two places: plain values in the inherited
 * property set, and bound values, such as tag paths or expressions, in a separate map keyed by
 * property. Setting a plain value drops any binding for that property, and setting a binding
 * removes the plain value, so these setters keep each property in at most one of the two stores.
 * getProperties and getValues join both stores into one view, and equals, merge and the copy
 * constructor all handle the bound map alongside the superclass.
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

public class BasicAlarmDefinition extends BasicPropertySet implements AlarmDefinition {

    /**
     * Initialised here so the map exists before the copy constructor body runs its set calls.
     */
    private Map<Property<?>, BoundAlarmProperty> boundProperties = new HashMap<Property<?>, BoundAlarmProperty>();

    public BasicAlarmDefinition() {
    }


    public BasicAlarmDefinition(AlarmDefinition copy) {
        // Each value goes through set(PropertyValue), which routes BoundAlarmProperty values into
        // the bound map and everything else to the superclass.
        for (PropertyValue pv : copy) {
            Property<?> p = pv.getProperty();
            Object o  = pv.getValue();

            //To prevent unintended sharing of the bound alarm property, we need to explicitly copy it.
            if(o instanceof BoundAlarmProperty) {
                BoundAlarmProperty bap = (BoundAlarmProperty)o;
                o = new BoundAlarmProperty(bap.getStringRepresentation(), bap.getBindType());
            }

            PropertyValue newPV = new PropertyValue(p, o);
            set(newPV);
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
        return this.get(CommonAlarmProperties.Name);
    }

    @Override
    public void setName(String name) {
        set(CommonAlarmProperties.Name, name);
    }

    @Override
    public boolean isPropertyBound(Property<?> prop) {
        return boundProperties != null && boundProperties.containsKey(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        super.set(prop, value);
        // Clearing the binding after the plain write keeps a property from being both bound and
        // set.
        boundProperties.remove(prop);
    }


    @Override
    public void set(PropertyValue propValue) {
        if ( propValue.getValue() instanceof BoundAlarmProperty ) {
            setBoundProperty(propValue.getProperty(), (BoundAlarmProperty) propValue.getValue());
        } else {
            super.set(propValue);
        }
    }

    @Override
    public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
        // Dropping the plain value first means getValues never reports this property twice.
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
        // With no bindings the superclass collection is returned as is; otherwise a new list holds
        // the plain properties followed by the bound ones.
        if ( boundProperties == null || boundProperties.size() == 0) {
            return sup;
        }

        List<Property<?>> ret = new ArrayList<Property<?>>(sup);
        ret.addAll(boundProperties.keySet());

        return ret;
    }

    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> sup = super.getValues();
        if ( boundProperties == null || boundProperties.size() == 0) {
            return sup;
        }

        // Bound entries are appended as PropertyValue pairs whose value is the BoundAlarmProperty
        // itself, the shape that set(PropertyValue) and the copy constructor turn back into a
        // binding.
        List<PropertyValue> ret = new ArrayList<PropertyValue>(sup);
        for ( Map.Entry<Property<?>, BoundAlarmProperty> e : boundProperties.entrySet()) {
            ret.add(new PropertyValue(e.getKey(), e.getValue()));
        }

        return ret;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public boolean equals(Object obj) {
    	boolean sup = super.equals(obj);
    	if ( !sup || !(obj instanceof BasicAlarmDefinition)) {
    		return false;
    	}
    	
    	BasicAlarmDefinition other = (BasicAlarmDefinition)obj;
    	if (boundProperties == null) {
    		return other.boundProperties == null;
    	}
    	
    	// Beyond the superclass comparison, both sides must hold the same bindings: the same count
    	// and, for each property bound here, an equal BoundAlarmProperty on the other side.
    	if (boundProperties.size() != other.boundProperties.size()) {
    		return false;
    	}
    	
    	for ( Map.Entry<Property<?>, BoundAlarmProperty> e : boundProperties.entrySet() ) {    		
    		if (!other.isPropertyBound(e.getKey())) {    			
    			return false;    			
    		}

    		if (!(e.getValue().equals(other.getBoundProperty(e.getKey())))) {
				return false;	
    		}

    	}

    	return true;
    }



    @Override
    public void merge(PropertySet other, boolean localOnly) {
        // The superclass merge runs first so that bindings copied afterwards from another
        // AlarmDefinition replace any plain value it brought in for the same property; localOnly
        // only reaches the superclass merge.
        super.merge(other, localOnly);

        if(other instanceof AlarmDefinition) {
            AlarmDefinition otherDef = (AlarmDefinition)other;

            for(Property<?> p: otherDef.getProperties()) {
                if(otherDef.isPropertyBound(p)) {
                    this.setBoundProperty(p, otherDef.getBoundProperty(p));
                }
            }
        }
    }
}
