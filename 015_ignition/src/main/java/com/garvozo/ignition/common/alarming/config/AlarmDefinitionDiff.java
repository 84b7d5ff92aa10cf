/*
 * Holds the property changes for one alarm definition and remembers the name it was created under,
 * so a renamed alarm can be traced back to its original.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySetDiff;

public class AlarmDefinitionDiff extends PropertySetDiff implements AlarmDefinition {
    String name;

    public AlarmDefinitionDiff(String name) {
        this.name = name;
    }


    @Override
    public String getName() {
        return get(CommonAlarmProperties.Name);
    }

    @Override
    public void setName(String name) {
        set(CommonAlarmProperties.Name, name);
    }

    public boolean isNameChanged() {
        // True once a Name value is held in this diff.
        return contains(CommonAlarmProperties.Name);
    }

    public String getOriginalName() {
        return name;
    }

    @Override
    public boolean isPropertyBound(Property<?> prop) {
        // A property removed in this diff is reported unbound, whatever raw value it holds.
        return !isRemoved(prop) && getBoundProperty(prop) != null;
    }

    @Override
    public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
        setRaw(property, value);
    }

    @Override
    public BoundAlarmProperty getBoundProperty(Property<?> property) {
        Object ret = getRaw(property);
        // Raw values that are not BoundAlarmProperty instances give null.
        return ret instanceof BoundAlarmProperty ? ((BoundAlarmProperty) ret) : null;
    }

    @Override
    public <T> T get(Property<T> prop) {
        // Until a Name is set here, the name reads as the original one, so getName works without a
        // Name entry being present.
        if (CommonAlarmProperties.Name.equals(prop) && !super.contains(prop)) {
            return (T) name;
        }
        return super.get(prop);
    }
}
