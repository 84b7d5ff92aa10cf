package com.garvozo.ignition.common.util;

import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.List;

/**
 * Maps predicates to values: looking up an object gives the values of every predicate that accepts it.
 */
public interface PredicateMap<T, V> {

    <P extends Predicate<T>> void add(P predicate, V value);

    <P extends Predicate<T>> void add(P predicate, List<V> values);

    /**
     * Removes the values wherever they were added.
     */
    void remove(List<V> values);

    /**
     * Removes a single value wherever it was added, as the list form does for each of its values.
     */
    void remove(V value);

    /**
     * @return the values of all predicates that accept the object
     */
    Collection<V> get(T object);
}
