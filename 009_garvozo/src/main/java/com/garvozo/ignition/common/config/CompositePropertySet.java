/*
 * Presents several property sets as one. Reads walk the list in order and take the first set that
 * contains the property, while writes and merges go to a BasicPropertySet that getInternal inserts
 * at the front on first use. Because it is searched first, that internal set shadows the same
 * property in every wrapped set. Counts, property lists and iteration concatenate the sets, so a
 * property held by two sets appears twice.
 */
package com.garvozo.ignition.common.config;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.python.google.common.collect.Iterators;

/**
 * PropertySet that's really just a handy wrapper around 1-N property sets. Technically it is
 * mutable in that we do add an empty BasicPropertySet at element 0, but that is done only when necessary.
 */
public class CompositePropertySet implements PropertySet {

    /**
     * Search order for reads. The list constructor keeps the caller's list, so inserting the
     * internal set also changes that list.
     */
    List<PropertySet> sets;
    /**
     * Guards the one-time insert of the internal set, and is read and written only inside the
     * synchronized getInternal.
     */
    boolean hasInternal = false;

    public CompositePropertySet(List<PropertySet> sets) {
        this.sets = sets == null ? new ArrayList<PropertySet>() : sets;
    }

    public CompositePropertySet(PropertySet... sets) {
        // Copies into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject the later insert at index 0.
        this.sets = (sets == null || sets.length == 0) ? new ArrayList<PropertySet>() : new ArrayList<PropertySet>(Arrays.asList(sets));
    }

    /**
     * Lazy access to the first, "internal" property set that functions as our modifiable backing store.
     */
    protected synchronized PropertySet getInternal() {
        if (!hasInternal) {
            hasInternal = true;
            sets.add(0, new BasicPropertySet());
        }
        return sets.get(0);
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        if (sets.size() == 0) {
            return Collections.emptyIterator();
        } else {
            // Each set's iterator is requested lazily, when the concatenation reaches that set,
            // through a transformed view of the list.
            return Iterators.concat(Collections2.transform(sets, new Function<PropertySet, Iterator<PropertyValue>>() {
                @Override
                public Iterator<PropertyValue> apply(PropertySet ps) {
                    return ps.iterator();
                }
            }).iterator());
        }
    }

    @Override
    public boolean contains(Property<?> prop) {
        for (PropertySet ps : sets) {
            if (ps.contains(prop)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return contains(prop) ? get(prop) : prop.getDefaultValue();
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return contains(property) ? get(property) : value;
    }

    @Override
    public <T> T get(Property<T> prop) {
        for (PropertySet ps : sets) {
            if (ps.contains(prop)) {
                return ps.get(prop);
            }
        }
        // No set has the property, and the property's default value is not consulted here, unlike
        // in getOrDefault.
        return null;
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        getInternal().set(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        getInternal().set(propValue);
    }

    @Override
    public void remove(Property<?> prop) {
        for (PropertySet ps : sets) {
            // Removing from every set, not just the internal one, keeps a shadowed value from
            // reappearing.
            ps.remove(prop);
        }
    }

    @Override
    public int getCount() {
        // Example: if the internal set holds A and a wrapped set holds A and B, the result is 3,
        // though only two distinct properties exist.
        int ret = 0;
        for (PropertySet ps : sets) {
            ret += ps.getCount();
        }
        return ret;
    }

    @Override
    public Collection<Property<?>> getProperties() {
        List<Property<?>> ret = new ArrayList<Property<?>>();
        for (PropertySet ps : sets) {
            ret.addAll(ps.getProperties());
        }
        return ret;
    }

    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<PropertyValue>();
        for (PropertySet ps : sets) {
            ret.addAll(ps.getValues());
        }
        return ret;
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        for (PropertySet ps : sets) {
            if (ps.isExtended(prop)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        for (PropertySet ps : sets) {
            if (ps.isInherited(prop)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void merge(PropertySet other) {
        getInternal().merge(other);
    }

}
