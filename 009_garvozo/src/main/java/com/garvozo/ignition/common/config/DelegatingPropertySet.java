/*
 * Forwards every PropertySet call to a delegate that setDelegateTarget can replace at any time, so
 * holders of this object see the new target without being handed a new reference. It adds no state
 * or logic of its own. Results, including the inherited and extended flags, are whatever the
 * current delegate reports.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * PropertySet that forwards all calls to a replaceable delegate set.
 */
public class DelegatingPropertySet implements PropertySet {

    private PropertySet delegate;



    public DelegatingPropertySet(PropertySet delegate) {
        this.delegate = delegate;
    }



    /**
     * Later calls go to the new target, while an iterator, collection or list already obtained
     * still comes from the old one. A null target makes every following call throw
     * NullPointerException.
     */
    public void setDelegateTarget(PropertySet value) {
        this.delegate = value;
    }



    @Override
    public <T> T get(Property<T> prop) {
        return delegate.get(prop);
    }


    @Override
    public Iterator<PropertyValue> iterator() {
        return delegate.iterator();
    }



    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return delegate.getOrDefault(prop);
    }



    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return delegate.getOrElse(property, value);
    }


    @Override
    public <T> void set(Property<T> prop, T value) {
        delegate.set(prop, value);
    }


    @Override
    public void set(PropertyValue propValue) {
        delegate.set(propValue);
    }


    @Override
    public void remove(Property<?> prop) {
        delegate.remove(prop);
    }



    @Override
    public boolean contains(Property<?> prop) {
        return delegate.contains(prop);
    }



    @Override
    public int getCount() {
        return delegate.getCount();
    }


    @Override
    public Collection<Property<?>> getProperties() {
        return delegate.getProperties();
    }


    @Override
    public List<PropertyValue> getValues() {
        return delegate.getValues();
    }


    @Override
    public boolean isExtended(Property<?> prop) {
        return delegate.isExtended(prop);
    }


    @Override
    public boolean isInherited(Property<?> prop) {
        return delegate.isInherited(prop);
    }


    @Override
    public void merge(PropertySet other) {
        delegate.merge(other);
    }
}
