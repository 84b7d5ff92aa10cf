/*
 * Layers local override properties, held in the BasicConfigObject parent's set, over another
 * ConfigObject. Reads return the override when there is one and otherwise fall back to the wrapped
 * object. Inherited sets and unsets change only the overrides. A property counts as overridden
 * exactly when the override set contains it.
 */
package com.garvozo.ignition.common.config.controllers;

import com.garvozo.ignition.common.config.ConfigObject;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

/**
 * An extensible ConfigObject
 */
public class ExtendedConfigObject  extends BasicConfigObject {
    /**
     * The wrapped object that supplies every value the overrides lack; this class only reads from
     * it.
     */
    private ConfigObject internal;
    
    public ExtendedConfigObject(ConfigObject internal) {
        super();
        this.internal = internal;
    }
    
    public ExtendedConfigObject(ConfigObject internal, PropertySet extendedProps) {
        super(extendedProps);
        this.internal = internal;
    }
    
    public PropertySet getOverrides() {
        return props;
    }
    
    /**
     * Checks presence rather than null, so an override set to null still hides the wrapped value.
     */
    public Object getProperty(Property prop) {
        if (super.hasValue(prop)) {
            return super.getProperty(prop);
        }
        
        return internal.getProperty(prop);
    }
    
    public boolean hasValue(Property prop) {
        return super.hasValue(prop) || internal.hasValue(prop);
    }

    public boolean isOverridden(Property prop) {
        return super.hasValue(prop);
    }
}
