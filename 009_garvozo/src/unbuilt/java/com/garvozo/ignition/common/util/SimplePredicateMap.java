/*
 * Maps predicates to lists of values, and get(object) returns every value whose predicate accepts
 * that object. Adds, removes and lookups all hold modLock, so only one caller at a time touches
 * the map and its lists; a list left empty by removal is dropped.
 */
package com.garvozo.ignition.common.util;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A {@link PredicateMap} that is <b>not</b> optimized for anything in particular.
 */
public class SimplePredicateMap<T, V> implements PredicateMap<T, V> {
    Object modLock = new Object();

    Map<Predicate<T>, List<V>> map = new HashMap<Predicate<T>, List<V>>();

    /**
     * The add methods call this with modLock held; with create false an unknown predicate returns
     * null instead of registering an empty list.
     */
    protected <P extends Predicate<T>> List<V> getList(P predicate, boolean create) {
        List<V> ret = map.get(predicate);
        if (ret == null && create) {
            ret = new ArrayList<V>();
            map.put(predicate, ret);
        }
        return ret;
    }

    public <P extends Predicate<T>> void add(P predicate, V value) {
        synchronized (modLock) {
            List<V> l = getList(predicate, true);
            l.add(value);
        }
    }

    public <P extends Predicate<T>> void add(P predicate, List<V> value) {
        synchronized (modLock) {
            List<V> l = getList(predicate, true);
            l.addAll(value);
        }
    }

    public void remove(List<V> values) {
        synchronized (modLock) {
            Iterator<Map.Entry<Predicate<T>, List<V>>> itr = map.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Predicate<T>, List<V>> e = itr.next();
                e.getValue().removeAll(values);
                // Entries whose list ends up empty are removed through the iterator, so get stops
                // scanning predicates that have no values left.
                if (e.getValue().size() == 0) {
                    itr.remove();
                }
            }
        }
    }

    public void remove(V value) {
        remove(Arrays.asList(value));
    }

    /**
     * Builds a fresh list, so callers can change it without touching the map; a value stored under
     * two matching predicates appears twice.
     */
    public Collection<V> get(T object) {
        List<V> ret = new ArrayList<V>();

        synchronized (modLock) {
            for (Map.Entry<Predicate<T>, List<V>> e : map.entrySet()) {
                if (e.getKey().apply(object)) {
                    ret.addAll(e.getValue());
                }
            }
        }

        return ret;
    }
}
