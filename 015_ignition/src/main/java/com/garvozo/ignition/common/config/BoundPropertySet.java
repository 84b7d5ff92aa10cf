package com.garvozo.ignition.common.config;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * A {@link PropertySet} whose properties may be bound: instead of a plain value, a property can
 * hold a {@link BoundValue} that names where its value comes from.
 */
public interface BoundPropertySet extends PropertySet {

    /**
     * @return the properties of this set that hold a binding.
     */
    Collection<Property<?>> getBoundProperties();

    /**
     * @return true if the property holds a binding in this set.
     */
    boolean isBound(Property<?> prop);

    /**
     * Binds the property, replacing any plain value or binding it had.
     */
    void setBoundValue(Property<?> prop, BoundValue value);

    /**
     * @return the binding of the property, or null if it is not bound.
     */
    @Nullable
    BoundValue getBoundValue(Property<?> prop);

    /**
     * The extensions of a bound set are bound sets, so they keep their bindings, and a property
     * typed BoundPropertySet (a UDT's parameters) still takes them.
     */
    @Override
    default BoundPropertySet newExtension() {
        // The extension is a fresh empty bound set layered over this one, so writes go to the new
        // layer and this set's values and bindings stay as they were.
        return new BoundExtendedPropertySet(new BasicBoundPropertySet(), this);
    }

    @Override
    default PropertySet extend(PropertySet parent) {
        // Only a bound parent keeps the result a bound set; against a plain parent the ordinary
        // PropertySet extension is used.
        return parent instanceof BoundPropertySet bound ? new BoundExtendedPropertySet(this, bound) : PropertySet.super.extend(parent);
    }

    @Override
    default PropertySet newDefaultInstance() {
        return new BasicBoundPropertySet();
    }
}
