/*
 * Shows one alarm definition as its source with an AlarmDefinitionDiff of edits laid over it,
 * relying on PropertySetConfig for ordinary reads and writes. Bound properties follow the same
 * layering: a removal in the diff hides the binding, a modification in the diff wins, and
 * otherwise the source's binding is returned.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySetConfig;
import com.garvozo.ignition.common.config.PropertyValue;

public class AlarmDefinitionConfig extends PropertySetConfig implements AlarmDefinition {
    public AlarmDefinitionConfig(AlarmDefinition source, AlarmDefinitionDiff edits) {
        super(source,edits);
    }

    protected AlarmDefinition getSource() {
        return (AlarmDefinition)source;
    }

    public AlarmDefinitionDiff getDiff() {
        return (AlarmDefinitionDiff)super.getDiff();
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
    public boolean isPropertyBound(Property<?> prop) {
        return getBoundProperty(prop) != null;
    }

    @Override
    public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
        set(new PropertyValue(property,value));
    }

    @Override
    public BoundAlarmProperty getBoundProperty(Property<?> property) {
        // The removal check comes first so that a property removed in the diff does not fall
        // through to the source's binding.
        if (getDiff().isRemoved(property))
            return null;
        else if (getDiff().isModified(property))
            return getDiff().getBoundProperty(property);
        else
            return getSource().getBoundProperty(property);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        // Two views built on the same source and diff objects, compared by identity, are equal.
        // Anything else is left to the superclass comparison.
        if (obj instanceof AlarmDefinitionConfig && ((AlarmDefinitionConfig)obj).source == this.source && ((AlarmDefinitionConfig)obj).diff == this.diff)
            return true;

        return super.equals(obj);
    }
}
