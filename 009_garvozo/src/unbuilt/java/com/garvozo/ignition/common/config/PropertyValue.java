/*
 * Pairs one property with one value, as returned by getValues and taken by set(PropertyValue) and
 * merge. Only the constructors set the fields; the no-argument one leaves both null.
 */
package com.garvozo.ignition.common.config;

public class PropertyValue {
    private Property<?> property;
    private Object value;

    public PropertyValue() {
    }

    public PropertyValue(Property<?> prop, Object value) {
        this.property = prop;
        this.value = value;
    }

    public Property<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
