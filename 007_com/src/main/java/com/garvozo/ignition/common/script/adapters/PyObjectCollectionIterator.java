/*
 * Feeds PyObjects that are already converted from a Java iterator to Python one at a time, with no
 * conversion of its own.
 */
package com.garvozo.ignition.common.script.adapters;

import java.util.Iterator;

import org.python.core.PyIterator;
import org.python.core.PyObject;

/**
 * Lazily exposes a Java iterator of PyObjects as a Python iterator.
 */
public class PyObjectCollectionIterator extends PyIterator {
    private final Iterator<? extends PyObject> iterator;

    public PyObjectCollectionIterator(Iterable<PyObject> values) {
        this(values.iterator());
    }

    public PyObjectCollectionIterator(Iterator<? extends PyObject> iterator) {
        this.iterator = iterator;
    }

    public PyObject __iternext__() {
        // A null return ends the Python loop, so a null element from the source would stop
        // iteration early.
        return iterator.hasNext() ? iterator.next() : null;
    }

}
