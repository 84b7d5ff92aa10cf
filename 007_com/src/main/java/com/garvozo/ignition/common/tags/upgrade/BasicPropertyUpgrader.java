/*
 * Moves an old property's value onto one fixed new property, ignoring which property the value
 * came from, the UDT flag and the target set.
 */
package com.garvozo.ignition.common.tags.upgrade;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

/**
 *  Puts the value unchanged onto the new property.
 */
public class BasicPropertyUpgrader implements PropertyUpgrader {

    /**
     * Every upgraded value is paired with this property, which is fixed at construction.
     */
    Property<?> newProp;

    public BasicPropertyUpgrader(Property<?> newProp) {
        this.newProp = newProp;
    }

    @Override
    public PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target) {
        return new PropertyValue(newProp, value);
    }


}
