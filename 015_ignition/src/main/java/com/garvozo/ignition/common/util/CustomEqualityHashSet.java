/*
 * Keeps elements deduplicated by an Equator instead of their own equals and hashCode. Each element
 * is stored in an EqualityWrapper whose hashCode and equals go through the equator, and the
 * backing HashSet holds only those wrappers. Query and removal methods wrap any argument whose
 * class is assignable to clazz before passing it on, while iteration and toArray unwrap the stored
 * elements; order is that of the HashSet.
 */
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * CustomEqualityHashSet provides a {@link Set} implementation of any type that can track equality using a {@link Equator}
 * mechanism independent of the object's equals and hashCode methods, unlike {@link java.util.HashSet}
 */
public class CustomEqualityHashSet<T> implements Set<T> {
    /**
     * Holds only wrappers; add and addAll never insert a raw element.
     */
    private final Set<EqualityWrapper<T>> set;
    private final Equator<T> equator;
    /**
     * Runtime type check for Object arguments, since T is erased; it decides whether an argument
     * gets wrapped.
     */
    private final Class<T> clazz;

    public CustomEqualityHashSet(Class<T> clazz, Equator<T> equator) {
        this.set = new HashSet<>();
        this.clazz = clazz;
        this.equator = equator;
    }

    /**
     * A fresh wrapper works for lookups because wrappers hash and compare through the equator, not
     * by identity.
     */
    private EqualityWrapper<T> wrap(T toWrap) {
        return new EqualityWrapper<>(toWrap);
    }

    /**
     * Returns false when the equator finds an equal element already present; the stored element is
     * kept, not replaced.
     */
    public boolean add(T o) {
        return set.add(wrap(o));
    }

    public boolean addAll(Collection<? extends T> c) {
        List<EqualityWrapper<T>> toAdd = new ArrayList<>();
        for(T t : c) {
            toAdd.add(wrap(t));
        }

        return set.addAll(toAdd);
    }

    public void clear() {
        set.clear();
    }

    @SuppressWarnings("unchecked")
    public boolean contains(Object o) {
        // A null argument throws NullPointerException from getClass here, as it does in
        // containsAll, remove, removeAll and retainAll.
        if(clazz.isAssignableFrom(o.getClass()))
            return set.contains(wrap(clazz.cast(o)));
        else
            return set.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        List<Object> toCheck = new ArrayList<>();
        for(Object o : c) {
            if(clazz.isAssignableFrom(o.getClass()))
                toCheck.add(wrap(clazz.cast(o)));
            else
                toCheck.add(o);
        }
        return set.containsAll(toCheck);
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public Iterator<T> iterator() {
        return new EqualityWrapperIterator(set.iterator());
    }

    /**
     * Adapts the backing iterator of wrappers; next unwraps each element and remove deletes the
     * current wrapper from the backing set.
     */
    private class EqualityWrapperIterator implements Iterator<T> {
        public Iterator<EqualityWrapper<T>> wrappedIter;

        public EqualityWrapperIterator(Iterator<EqualityWrapper<T>> iterator) {
            this.wrappedIter = iterator;
        }

        public boolean hasNext() {
            return wrappedIter.hasNext();
        }

        public T next() {
            return wrappedIter.next().wrapped;
        }

        public void remove() {
            wrappedIter.remove();
        }
    }

    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
        if(clazz.isAssignableFrom(o.getClass()))
            return set.remove(wrap(clazz.cast(o)));
        else
            return set.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        List<Object> toRemove = new ArrayList<>();
        for(Object o : c) {
            if(clazz.isAssignableFrom(o.getClass()))
                toRemove.add(wrap(clazz.cast(o)));
            else
                toRemove.add(o);
        }

        return set.removeAll(toRemove);
    }

    public boolean retainAll(Collection<?> c) {
        List<Object> toRetain = new ArrayList<>();
        for(Object o : c) {
            if(clazz.isAssignableFrom(o.getClass())) {
                toRetain.add(wrap(clazz.cast(o)));
            } else {
                toRetain.add(o);
            }
        }

        // Each stored wrapper is kept only if toRetain.contains finds a match, a linear list scan
        // in which the stored wrapper's equals applies the equator.
        return set.retainAll(toRetain);
    }

    public int size() {
        return set.size();
    }

    public Object[] toArray() {
        List<T> unwrapped = new ArrayList<>();
        for(EqualityWrapper<T> wrapper: set) {
            unwrapped.add(wrapper.wrapped);
        }
        return unwrapped.toArray();
    }

    public <E> E[] toArray(E[] a) {
        List<T> unwrapped = new ArrayList<>();
        for(EqualityWrapper<T> wrapper : set) {
            unwrapped.add(wrapper.wrapped);
        }

        return unwrapped.toArray(a);
    }

    /**
     * The equator's hashCode must agree with areEqual, or the HashSet can miss elements the
     * equator calls equal.
     */
    private class EqualityWrapper<E extends T> {
        final E wrapped;

        public EqualityWrapper(E e) {
            this.wrapped = e;
        }

        @Override
        public int hashCode() {
            return equator.hashCode(wrapped);
        }

        @Override
        public boolean equals(Object obj) {
            // Another wrapper is compared by its element, and a bare element of type clazz
            // directly, both through areEqual; anything else is unequal.
            if(obj instanceof CustomEqualityHashSet.EqualityWrapper) {
                EqualityWrapper ew = (EqualityWrapper)obj;
                if(clazz.isAssignableFrom(ew.wrapped.getClass())) {
                    return equator.areEqual(this.wrapped, (T) ew.wrapped);
                }
            } else if(clazz.isAssignableFrom(obj.getClass())) {
                return equator.areEqual(wrapped, clazz.cast(obj));
            }
            return false;
        }
    }


}
