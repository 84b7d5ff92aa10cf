/*
 * Keeps elements deduplicated by an Equator instead of their own equals and hashCode, while
 * remembering insertion order. Each element is stored in an EqualityWrapper whose hashCode and
 * equals go through the equator, and the backing LinkedHashSet holds only those wrappers. Query
 * and removal methods wrap any argument whose class is assignable to clazz first, and iteration
 * and toArray unwrap the stored elements in the order they were first added.
 */
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * CustomEqualityLinkedHashSet provides a {@link Set} implementation of any type that can track equality using a {@link Equator}
 * mechanism independent of the object's equals and hashCode methods, unlike {@link LinkedHashSet}
 */
public class CustomEqualityLinkedHashSet<T> implements Set<T> {
    /**
     * Holds only wrappers, in insertion order; add and addAll never insert a raw element.
     */
    private final LinkedHashSet<EqualityWrapper<T>> set;
    private final Equator<T> equator;
    /**
     * Runtime type check for Object arguments, since T is erased; it decides whether an argument
     * gets wrapped.
     */
    private final Class<T> clazz;

    public CustomEqualityLinkedHashSet(Class<T> clazz, Equator<T> equator) {
        this.set = new LinkedHashSet<>();
        this.clazz = clazz;
        this.equator = equator;
    }

    private EqualityWrapper<T> wrap(T toWrap) {
        return new EqualityWrapper<>(toWrap);
    }

    /**
     * Returns false when an equator-equal element exists; that element keeps its value and its
     * place in the order.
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
     * Walks the wrappers in insertion order; next unwraps each element and remove deletes the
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

        // Each stored wrapper survives only if toRetain.contains finds a match, a linear list scan
        // where the stored wrapper's equals applies the equator; survivors keep their order.
        return set.retainAll(toRetain);
    }

    public int size() {
        return set.size();
    }

    /**
     * Unwraps into a list in insertion order, so the array matches iteration order.
     */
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
     * The equator's hashCode must agree with areEqual, or the LinkedHashSet can miss elements the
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
            if(obj instanceof CustomEqualityLinkedHashSet.EqualityWrapper) {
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
