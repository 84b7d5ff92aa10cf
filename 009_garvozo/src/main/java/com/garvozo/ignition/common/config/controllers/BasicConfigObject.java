package com.garvozo.ignition.common.config.controllers;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ConfigObject;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

/**
 * A basic config object, the simplest possible implementation. Basically just a wrapper around a PropertySet; nothing
 * special is done. The purpose of this class is to be reused when a ConfigObject-like behavior is needed on top of
 * a PropertySet.
 */
public class BasicConfigObject implements ConfigObject {
    protected PropertySet props;
    
    public BasicConfigObject() {
        this(null);
    }
    
    /**
     * A null set is replaced with an empty BasicPropertySet, so props is never null.
     */
    public BasicConfigObject(PropertySet properties) {
        if (properties == null) {
            props = new BasicPropertySet();
        }
        else {
            props = properties;
        }
    }
    
    public Object getProperty(Property prop) {
        return props.get(prop);
    }
    
    /**
     * A plain wrapper has no layers, so nothing is ever reported as overridden.
     */
    public boolean isOverridden(Property prop) {
        return false;
    }

    public void setProperty(Property prop, Object value) {
        props.set(prop, value);
    }
    
    public void unsetProperty(Property prop) {
        props.remove(prop);
    }

    public boolean hasValue(Property prop) {
        return props.contains(prop);
    }
}
