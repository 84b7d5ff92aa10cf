/*
 * Layers edits over a bound property set so that bindings, like plain values, are changed in a
 * BoundPropertySetDiff rather than in the source. Each binding lookup checks three things in
 * order: whether the diff has the property, then whether the property was removed, then the
 * source. The source counts only if it is itself a BoundPropertySet. setBoundValue writes only to
 * the diff and then fires a change event.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A {@link PropertySetConfig} over a {@link BoundPropertySet}: bindings as well as plain values are
 * edited in the diff, a {@link BoundPropertySetDiff}, and read from the diff before the source.
 */
public class BoundPropertySetConfig extends PropertySetConfig implements BoundPropertySet {

    public BoundPropertySetConfig(BoundPropertySet source) {
        super(source, new BoundPropertySetDiff());
    }

    /**
     * Keeps every diff a BoundPropertySetDiff, as the constructor does; the cast in getEdit
     * depends on this.
     */
    @Override
    protected PropertySetDiff createDiff() {
        return new BoundPropertySetDiff();
    }

    @Override
    public BoundPropertySetDiff getEdit() {
        return (BoundPropertySetDiff) edit;
    }

    private @Nullable BoundPropertySet boundSource() {
        return source instanceof BoundPropertySet bound ? bound : null;
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        // A set, so a property bound in both the source and the diff is listed once.
        Set<Property<?>> ret = new HashSet<>();
        BoundPropertySet bound = boundSource();
        if (bound != null) {
            for (Property<?> p : bound.getBoundProperties()) {
                // A property edited in the diff is bound only if the diff binds it.
                if (!getEdit().isModified(p) && !isRemoved(p)) {
                    ret.add(p);
                }
            }
        }
        ret.addAll(getEdit().getBoundProperties());
        return ret;
    }

    @Override
    public boolean isBound(Property<?> prop) {
        // The diff wins even when it holds a plain value: a property bound in the source but given
        // a plain value in the diff reports false.
        if (getEdit().isModified(prop)) {
            return getEdit().isBound(prop);
        }
        if (isRemoved(prop)) {
            return false;
        }
        BoundPropertySet bound = boundSource();
        return bound != null && bound.isBound(prop);
    }

    @Override
    public void setBoundValue(Property<?> prop, BoundValue value) {
        // Read before the edit so the event carries the previous binding, which may come from the
        // source or be null.
        BoundValue old = getBoundValue(prop);
        getEdit().setBoundValue(prop, value);
        firePropertyChange(prop, old, value);
    }

    @Override
    public @Nullable BoundValue getBoundValue(Property<?> prop) {
        if (getEdit().isModified(prop)) {
            return getEdit().getBoundValue(prop);
        }
        if (isRemoved(prop)) {
            return null;
        }
        BoundPropertySet bound = boundSource();
        return bound == null ? null : bound.getBoundValue(prop);
    }
}
