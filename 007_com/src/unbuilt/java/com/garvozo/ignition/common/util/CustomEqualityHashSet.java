package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Set which functions as a normal HashSet, but has a custom equals/hashCode function,
 * thus allowing alternate ways of determining equality between elements in the set than
 * the default equals/hashCode approach which uses their built-in equals/hashCode methods
 *
 */
public class CustomEqualityHashSet<T> implements Set<T> {

    /**
     * Holds wrappers whose equals and hashCode delegate to the equator. Set semantics hold only if
     * the equator's hashCode agrees with its areEqual.
     */
    private final Set<EqualityWrapper<T>> set;
    
    private final Equator<T> equator;

    private final Class<T> clazz;

    /**
     * @param clazz The class of type T, used to verify at a minimum that an Object being operated on
     * by one of the methods in the Set<> interface is important; however
     * Note that instances of T can still fail even if anything at T.class.isInstance(obj)
     * is true, due to the fact that the custom equality comparison function can implement
     * an arbitrary, application-specific equals/hashcode calculation method for elements of T
     * @param equator Functions similar to hashCode but instead is calculated to be consistent
     * with equals, even if the standard equals implementation for T is more restrictive
     */
    public CustomEqualityHashSet(Class<T> clazz, Equator<T> equator) {
        // Backed by a plain HashSet, so the set is not synchronized.
        set = new HashSet<>();
        this.clazz = clazz;
        this.equator = equator;
    }
    
    private EqualityWrapper<T> wrap(T toWrap) {
        return new EqualityWrapper<>(toWrap);
    }

    @Override
    public boolean add(T o) {
        // An element the equator deems equal to one already present is rejected, and the existing
        // instance is kept.
        return set.add(wrap(o));
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        List<EqualityWrapper<T>> toAdd = new ArrayList<>();
        for (T t:c) {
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
        // A null argument throws NullPointerException here. The same check appears in containsAll,
        // remove, removeAll and retainAll.
        if (clazz.isAssignableFrom(o.getClass())) {
            return set.contains(wrap(clazz.cast(o)));
        }
        else {
            // A non-T object is looked up as-is, so the lookup relies on its own equals against
            // the stored wrappers.
            return set.contains(o);
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        List<Object> toCheck = new ArrayList<>();
        for (Object o:c) {
            if (clazz.isAssignableFrom(o.getClass())) {
                toCheck.add(wrap(clazz.cast(o)));
            }
            else {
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
        // Unwraps elements as they are returned; remove goes through to the backing set.
        return new EqualityWrapperIterator(set.iterator());
    }

    private class EqualityWrapperIterator implements Iterator<T> {

        public Iterator<EqualityWrapper<T>> wrappedIter;

        public EqualityWrapperIterator(Iterator<EqualityWrapper<T>> iterator) {
            wrappedIter = iterator;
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
            wrappedIter.remove();
        }
    }

    @Override
    public boolean remove(Object o) {

        if (clazz.isAssignableFrom(o.getClass())) {
            return set.remove(wrap(clazz.cast(o)));
        }
        else {
            return set.remove(o);
        }
    }

    @Override
    public boolean removeAll(Collection<?> c) {

        List<Object> toRemove = new ArrayList<>();
        for (Object o:c) {
            if (clazz.isAssignableFrom(o.getClass())) {
                toRemove.add(wrap(clazz.cast(o)));
            }
            else {
                toRemove.add(o);
            }
        }
        return set.removeAll(toRemove);
    }

    @Override
    public boolean retainAll(Collection<?> c) {

        List<Object> toRetain = new ArrayList<>();
        for (Object o:c) {
            if (clazz.isAssignableFrom(o.getClass())) {
                toRetain.add(wrap(clazz.cast(o)));
            }
            else {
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
        List<T> unwrapped = new ArrayList<>();
        for(EqualityWrapper<T> wrapper:set) {
            unwrapped.add(wrapper.wrapped);
        }
        return unwrapped.toArray();
    }

    @Override
    public <E> E[] toArray(E[] a) {
        List<T> unwrapped = new ArrayList<>();
        for(EqualityWrapper<T> wrapper:set) {
            unwrapped.add(wrapper.wrapped);
        }
        return unwrapped.toArray(a);
    }

    private class EqualityWrapper<E extends T> {
        final E wrapped;

        public EqualityWrapper(E e) {
            wrapped = e;
        }

        @Override
        public int hashCode() {
            return equator.hashCode(wrapped);
        }

        @Override
        public boolean equals(Object obj) {
            // Wrappers compare through the equator. A bare T is also compared through the equator,
            // which need not agree with T's own equals.
            if (obj instanceof EqualityWrapper) {
                EqualityWrapper ew = (EqualityWrapper) obj;
                if (clazz.isAssignableFrom(ew.wrapped.getClass())) {
                    return equator.areEqual(this.wrapped,(T)ew.wrapped);
                }
                else {
                    return false;
                }
            }
            else if (clazz.isAssignableFrom(obj.getClass())) {
                return equator.areEqual(this.wrapped,clazz.cast(obj));
            }
            else {
                return false;
            }
        }

    }

}
