/*
 * Contract for converting one legacy property value into a new PropertyValue, possibly also
 * writing extra properties into the target set.
 */
package com.garvozo.ignition.common.tags.upgrade;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

public interface PropertyUpgrader {

	PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target);
}
