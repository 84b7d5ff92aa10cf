/*
 * Hides the Value property from every read of the wrapped property set: single lookups answer as
 * though it were absent, and the count and the lists of properties, values and bound properties
 * leave it out.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.DelegatePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A view of a tag configuration without its {@link WellKnownTagProps#Value} property, used when the
 * value is kept elsewhere than the saved configuration. Everything else reads and writes through to
 * the wrapped set.
 */
public class ValueExcludedPropertySet extends DelegatePropertySet {

    public ValueExcludedPropertySet(BoundPropertySet target) {
        super(target);
    }

    /**
     * Objects.equals lets a null property through, which simply counts as not Value.
     */
    private static boolean isValue(@Nullable Property<?> prop) {
        return Objects.equals(WellKnownTagProps.Value, prop);
    }

    @Override
    public <T> T get(Property<T> prop) {
        // Value reads as null even when the wrapped set holds it.
        return isValue(prop) ? null : super.get(prop);
    }

    @Override
    public boolean contains(Property<?> prop) {
        return !isValue(prop) && super.contains(prop);
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        // Iterating through getValues keeps Value out of iteration too; the wrapped set's own
        // iterator would still yield it.
        return getValues().iterator();
    }

    @Override
    public int getCount() {
        // Asks the wrapped set, since this class's contains is always false for Value: a wrapped
        // set of 5 properties including Value gives 4.
        return super.contains(WellKnownTagProps.Value) ? super.getCount() - 1 : super.getCount();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        // Works on a copy so that removeIf never changes the wrapped set's collection.
        List<Property<?>> properties = new ArrayList<>(super.getProperties());
        properties.removeIf(ValueExcludedPropertySet::isValue);
        return properties;
    }

    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> values = new ArrayList<>(super.getValues());
        values.removeIf(pv -> isValue(pv.getProperty()));
        return values;
    }

    @Override
    public boolean isBound(Property<?> prop) {
        return !isValue(prop) && super.isBound(prop);
    }

    @Override
    public @Nullable BoundValue getBoundValue(Property<?> prop) {
        return isValue(prop) ? null : super.getBoundValue(prop);
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        List<Property<?>> properties = new ArrayList<>(super.getBoundProperties());
        properties.removeIf(ValueExcludedPropertySet::isValue);
        return properties;
    }

    @Override
    public <T> T getOrElse(Property<T> prop, T value) {
        // For Value the caller's fallback is returned without consulting the wrapped set.
        return isValue(prop) ? value : super.getOrElse(prop, value);
    }
}
