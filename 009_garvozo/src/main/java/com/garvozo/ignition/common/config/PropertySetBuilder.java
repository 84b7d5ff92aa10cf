/*
 * Collects values into one BasicPropertySet through chained set calls; build returns that same
 * instance, so later set calls still change it.
 */
package com.garvozo.ignition.common.config;

/**
 * Nice fluent builder pattern method for PropertySets.
 */
public class PropertySetBuilder {

    private final BasicPropertySet propertySet = new BasicPropertySet();

    public <T> PropertySetBuilder set(Property<T> property, T value) {
        propertySet.set(property, value);
        return this;
    }

    public PropertySet build() {
        return propertySet;
    }

}
