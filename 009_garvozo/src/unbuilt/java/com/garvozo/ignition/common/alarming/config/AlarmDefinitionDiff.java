/*
 * Holds the edits to one alarm definition and remembers the name the definition had when the edit
 * began. Reading the Name property falls back to that original name until a Name edit is stored,
 * so an empty edit still reports a usable name for lookups.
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
        set(CommonAlarmProperties.Name,name);
    }

    public boolean isNameChanged() {
        return super.contains(CommonAlarmProperties.Name);
    }

    public String getOriginalName() {
        return name;
    }

    @Override
    public boolean isPropertyBound(Property<?> prop) {
        // A property removed in this edit reports as unbound even if a raw value is still present.
        return ! isRemoved(prop) && getBoundProperty(prop) != null;
    }

    @Override
    public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
        setRaw(property,value);
    }

    @Override
    public BoundAlarmProperty getBoundProperty(Property<?> property) {
        Object ret = getRaw(property);
        // Only raw values that are BoundAlarmProperty instances count as bindings. A plain value
        // stored for the property yields null.
        return ret != null && ret instanceof BoundAlarmProperty ? (BoundAlarmProperty)ret : null;
    }

    @Override
    public <T> T get(Property<T> prop) {
        if (CommonAlarmProperties.Name.equals(prop) && ! super.contains(prop))
            return (T)name;
        else
            return super.get(prop);
    }

}
