/*
 * Defines an alarm definition as a property set with a settable name, plus bound values for each
 * property that can be set, read and tested for presence.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

public interface AlarmDefinition extends PropertySet {
    public String getName();
    public void setName(String name);
    public boolean isPropertyBound(Property<?> prop);
    public void setBoundProperty(Property<?> property,BoundAlarmProperty value);
    public BoundAlarmProperty getBoundProperty(Property<?> property);
}
