/*
 * Presents a non-empty list of property sets as one set holding only what they all share. refresh
 * caches possibleProps as the intersection of every member's properties, and iteration, count and
 * property listing read that cache. Reads return a value only when the members agree, or combine
 * values through Intersectable types. Writes, removes and merges go to every member and update the
 * cache, which is otherwise rebuilt only by refresh, so members changed directly leave it stale.
 */
package com.garvozo.ignition.common.config;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.CloneUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class IntersectedPropertySet implements PropertySet {
    private List<? extends PropertySet> objects;
    private Set<Property<?>> possibleProps = new HashSet<>();

    public IntersectedPropertySet(List<? extends PropertySet> propertySets) {        
        // Rejected because almost every method reads objects.get(0) without a check.
        if (propertySets == null || propertySets.isEmpty()) {
            throw new IllegalArgumentException("Cannot create an intersected property set with no elements.");
        }

        // The caller's list is kept as this reference, so later changes to the list itself show
        // through.
        objects = propertySets;
        refresh();
    }

    /**
     * Example: members with {a, b} and {b, c} give {b}; a later member with no properties empties
     * the result at once, and a first member with none seeds an empty set.
     */
    public void refresh() {
        Collection<Property<?>> propCol = objects.get(0).getProperties();
        Set<Property<?>> props = (propCol == null || propCol.isEmpty()) ?
                new HashSet<>() :
                new HashSet<>(propCol);

        for (int i = 1; i < objects.size(); i++) {
            propCol = objects.get(i).getProperties();
            if (propCol == null || propCol.isEmpty()) {
                props.clear();
                break;
            }
            props.retainAll(propCol);
        }
        possibleProps = props;
    }

    protected List<? extends PropertySet> internalObjects() {
        return objects;
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        // Each shared property is paired with its intersected value at the time it is reached; the
        // order follows the HashSet.
        Iterator<Property<?>> itr = getIntersectableProperties().iterator();
        return Iterators.transform(itr, prop -> new PropertyValue((Property<?>)prop, get((Property<?>)prop)));
    }

    @Override
    public <T> T get(Property<T> prop) {
        // With a null fallback, members that disagree make this return null.
        return intersect(prop, false, null, null);
    }

    @Override
    public boolean contains(Property<?> prop) {
        // Asks the members directly rather than the cached set, so it is true only when every
        // member contains the property.
        for(PropertySet p : internalObjects()) {
            if(!p.contains(prop)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return getOrElse(prop, prop.getDefaultValue());
    }
    
    @Override
    public <T> T getOrElse(Property<T> prop, T value) {
        return intersect(prop, true, value, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> T intersect(Property<T> prop, boolean orElse, T elseVal, T fallback) {
        T ret = null;
        if (!isPropIntersectable(prop)) {
            ret = orElse ?
                    objects.get(0).getOrElse(prop, elseVal) :
                    objects.get(0).get(prop);

            for (int i = 1; i < objects.size(); i++) {
                T other = orElse ?
                        objects.get(i).getOrElse(prop, elseVal) :
                        objects.get(i).get(prop);
                if (!TypeUtilities.equals(ret, other)) {
                    ret = fallback;
                    break;
                }
            }
        } else {
            T first = objects.get(0).get(prop);
            if (first == null) {
                return orElse ? elseVal : fallback;
            }

            List<T> vals = objects.stream()
                                  .map(ps -> ps.get(prop))
                                  .collect(Collectors.toList());
            ret = (T)((Intersectable)first).intersect(vals); 
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    protected <T> boolean isPropIntersectable(Property<T> prop) {
        Class<? extends T> clazz = prop.getType();
        return Intersectable.class.isAssignableFrom(clazz);
    }


    
    /**
     * Changes the cache directly, without checking the members again.
     */
    protected void modifyPossibleProps(Property<?> prop, boolean remove) {
        if(remove) {
            possibleProps.remove(prop);
        } else {
            possibleProps.add(prop);
        }
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        setImpl(new PropertyValue(prop, value));
    }

    @Override
    public void set(PropertyValue propValue) {
        setImpl(propValue);
    }

    /**
     * The same PropertyValue goes to every member before the property is marked shared.
     */
    protected void setImpl(PropertyValue propValue) {
        for(PropertySet p : objects) {
            p.set(propValue);
        }
        modifyPossibleProps(propValue.getProperty(), false);
    }

    @Override
    public void remove(Property<?> prop) {
        for(PropertySet p : objects) {
            p.remove(prop);
        }
        modifyPossibleProps(prop, true);
    }

    @Override
    public int getCount() {
        return getIntersectableProperties().size();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return getIntersectableProperties();
    }

    @Override
    public List<PropertyValue> getValues() {
        // Copies the iterator's results, so each value is intersected once, at call time.
        return Lists.newArrayList(this);
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        // True only when every member reports true; mixed answers give false, the same as all
        // false.
        boolean val = objects.get(0).isExtended(prop);
        for (int i = 1; i < objects.size(); i++) {
            if (val != objects.get(i).isExtended(prop)) {
                return false;
            }
        }
        return val;
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        boolean val = objects.get(0).isInherited(prop);
        for (int i = 1; i < objects.size(); i++) {
            if (val != objects.get(i).isInherited(prop)) {
                return false;
            }
        }
        return val;
    }

    @Override
    public void merge(PropertySet other, boolean localOnly) {
        // Each member merges its own cloneBySerialization copy of other rather than the same
        // instance; refresh afterwards rebuilds the cache, since a merge can add or drop
        // properties.
        for(PropertySet p : objects) {
            PropertySet clone = CloneUtil.cloneBySerialization(other);
            p.merge(clone, localOnly);
        }
        refresh();
    }

    protected Set<Property<?>> getIntersectableProperties() {
        // Returns the live cached set, so callers of getProperties see later changes.
        return possibleProps;
    }
}
