/*
 * Keeps a set of T whose duplicate checks, lookups and removals follow a caller-supplied Equator
 * instead of the elements' own equals and hashCode. Each element is wrapped in an EqualityWrapper
 * before it enters the backing LinkedHashSet, and the wrapper sends hashCode and equals to the
 * equator, so two elements the equator calls equal collide as one entry. Lookups and bulk
 * operations wrap any argument that is an instance of clazz and pass other objects through
 * unwrapped. Iteration and toArray unwrap again, giving back the stored elements in insertion
 * order.
 */
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Set implementation that allows comparison based on a custom equality method rather than the default implementation in Object. Backed by a {@link LinkedHashSet}.
 *
 * @param <T>
 * 		the type of set elements
 */
public class CustomEqualityLinkedHashSet<T> implements Set<T> {

    /**
     * Holds wrappers, never raw elements, and its insertion order is the order that iteration and
     * toArray report.
     */
    private final LinkedHashSet<EqualityWrapper<T>> set = new LinkedHashSet<>();
    private final Equator<T> equator;
    private final Class<T> clazz;

    public CustomEqualityLinkedHashSet(Class<T> clazz, Equator<T> equator) {
        this.clazz = clazz;
        this.equator = equator;
    }

    /**
     * A fresh wrapper is made on each call and holds nothing but the element, so a lookup wrapper
     * matches a stored one only through the equator.
     */
    private EqualityWrapper<T> wrap(T toWrap) {
        return new EqualityWrapper<T>(toWrap);
    }

    @Override
    public boolean add(T o) {
        // Returns false when an element the equator deems equal is already present; the earlier
        // element is kept and is not replaced.
        return set.add(wrap(o));
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(Collection<? extends T> c) {
        List<EqualityWrapper<T>> toAdd = new ArrayList<EqualityWrapper<T>>();
        for (T t : c) {
            toAdd.add(wrap(t));
        }
        return set.addAll(toAdd);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public boolean contains(Object o) {
        // An instance of clazz or a subclass is wrapped so the equator decides; any other object
        // goes to the backing set as it is.
        if (clazz.isAssignableFrom(o.getClass())) {
            return set.contains(wrap(clazz.cast(o)));
        } else {
            return set.contains(o);
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        List<Object> toCheck = new ArrayList<Object>();
        for (Object o : c) {
            if (clazz.isAssignableFrom(o.getClass())) {
                toCheck.add(wrap(clazz.cast(o)));
            } else {
                toCheck.add(o);
            }
        }
        return set.containsAll(toCheck);
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {

        return new EqualityWrapperIterator(set.iterator());
    }

    private class EqualityWrapperIterator implements Iterator<T> {
        public Iterator<EqualityWrapper<T>> wrappedIter;

        public EqualityWrapperIterator(Iterator<EqualityWrapper<T>> iterator) {
            this.wrappedIter = iterator;
        }

        @Override
        public boolean hasNext() {
            return wrappedIter.hasNext();
        }

        @Override
        public T next() {
            return wrappedIter.next().wrapped;
        }

        @Override
        public void remove() {
            // Removes the current wrapper from the backing set, which takes its element out of
            // this set.
            wrappedIter.remove();
        }
    }

    @Override
    public boolean remove(Object o) {
        if (clazz.isAssignableFrom(o.getClass())) {
            return set.remove(wrap(clazz.cast(o)));
        } else {
            return set.remove(o);
        }
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        List<Object> toRemove = new ArrayList<Object>();
        for (Object o : c) {
            if (clazz.isAssignableFrom(o.getClass())) {
                toRemove.add(wrap(clazz.cast(o)));
            } else {
                toRemove.add(o);
            }
        }
        return set.removeAll(toRemove);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        List<Object> toRetain = new ArrayList<Object>();
        for (Object o : c) {
            if (clazz.isAssignableFrom(o.getClass())) {
                toRetain.add(wrap(clazz.cast(o)));
            } else {
                toRetain.add(o);
            }
        }
        return set.retainAll(toRetain);
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Object[] toArray() {
        // The elements are copied into a list in iteration order, so the array keeps insertion
        // order. Elements the equator kept distinct stay distinct in the array.
        List<T> unwrapped = new ArrayList<>();
        for (EqualityWrapper<T> wrapper : set) {
            unwrapped.add(wrapper.wrapped);
        }
        return unwrapped.toArray();
    }

    @Override
    public <E> E[] toArray(E[] a) {
        List<T> unwrapped = new ArrayList<>();
        for (EqualityWrapper<T> wrapper : set) {
            unwrapped.add(wrapper.wrapped);
        }
        return unwrapped.toArray(a);
    }

    /**
     * An inner, non-static class, so it reads the enclosing set's equator and clazz; two wrappers
     * are equal exactly when equator.areEqual says so.
     */
    private class EqualityWrapper<E extends T> {
        final E wrapped;

        public EqualityWrapper(E e) {
            this.wrapped = e;
        }

        @Override
        public int hashCode() {
            // The hash comes from the equator, so the equator's hashCode must agree with areEqual,
            // or equal elements may land in different buckets and both be kept.
            return equator.hashCode(wrapped);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof EqualityWrapper) {
                EqualityWrapper ew = (EqualityWrapper) obj;
                // The other wrapper's element is compared only when it is a clazz instance;
                // otherwise the result is false and the equator is not called.
                if (clazz.isAssignableFrom(ew.wrapped.getClass())) {
                    return equator.areEqual(wrapped, (T) ew.wrapped);
                } else {
                    return false;
                }
            } else {
                if (clazz.isAssignableFrom(obj.getClass())) {

                    return equator.areEqual(wrapped, clazz.cast(obj));
                } else {
                    return false;
                }
            }

        }

    }

}
