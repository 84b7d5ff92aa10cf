/*
 * Forwards each PropertySet call to a target that setDelegateTarget can swap, so holders of this
 * object keep one reference while the backing set changes. Bound-value calls reach the target only
 * when it is a BoundPropertySet; otherwise they report unbound, null or an empty set, and
 * setBoundValue does nothing. Plain calls dereference the target directly, so they need one to be
 * set.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DelegatePropertySet implements BoundPropertySet {
    private PropertySet target;

    /**
     * Leaves the target null until setDelegateTarget; plain forwarding calls throw
     * NullPointerException until then.
     */
    public DelegatePropertySet() {

    }

    public DelegatePropertySet(PropertySet target) {
        this.target = target;
    }

    /**
     * Accepts null, which hasTarget then reports.
     */
    public void setDelegateTarget(PropertySet value) {
        this.target = value;
    }

    public boolean hasTarget() {
        return this.target != null;
    }

    public PropertySet getTarget() {
        return this.target;
    }

    @Override
    public <T> T get(Property<T> prop) {
        return this.target.get(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        this.target.set(prop, value);
    }

    @Override
    public boolean contains(Property<?> prop) {
        return this.target.contains(prop);
    }

    @Override
    public void set(PropertyValue propValue) {
        this.target.set(propValue);
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return this.target.iterator();
    }

    @Override
    public void remove(Property<?> prop) {
        this.target.remove(prop);
    }

    @Override
    public int getCount() {
        return this.target.getCount();
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return this.target.getOrDefault(prop);
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return this.target.getProperties();
    }

    @Override
    public List<PropertyValue> getValues() {
        return this.target.getValues();
    }

    @Override
    public boolean isBound(Property<?> prop) {
        // The instanceof check comes first, so a null or plain target gives false instead of a
        // cast failure.
        return this.target instanceof BoundPropertySet && ((BoundPropertySet)this.target).isBound(prop);
    }

    @Override
    public void setBoundValue(Property<?> prop, BoundValue value) {
        if (this.target instanceof BoundPropertySet) {
            ((BoundPropertySet)this.target).setBoundValue(prop, value);
        }
    }

    @Override
    public BoundValue getBoundValue(Property<?> prop) {
        return this.target instanceof BoundPropertySet ? ((BoundPropertySet)this.target).getBoundValue(prop) : null;
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        // Collections.emptySet is immutable, so callers cannot add to it when the target is not
        // bound-capable.
        return this.target instanceof BoundPropertySet ? ((BoundPropertySet)this.target).getBoundProperties() : Collections.emptySet();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        return this.target.isExtended(prop);
    }

    @Override
    public <T> T getOrElse(Property<T> prop, T value) {
        return this.target.getOrElse(prop, value);
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return this.target.isInherited(prop);
    }

    @Override
    public void merge(PropertySet other, boolean local) {
        // The local flag passes through unchanged, leaving the target's own merge rules to decide.
        this.target.merge(other, local);
    }
}
