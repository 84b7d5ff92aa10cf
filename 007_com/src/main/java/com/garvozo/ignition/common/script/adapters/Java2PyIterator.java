/*
 * Wraps a Java iterator so Python code can loop over it, converting each element with Py.java2py
 * only at the moment it is pulled.
 */
package com.garvozo.ignition.common.script.adapters;

import java.util.Iterator;

import org.python.core.Py;
import org.python.core.PyIterator;
import org.python.core.PyObject;

public class Java2PyIterator extends PyIterator {
    private final Iterator<?> iterator;

    public Java2PyIterator(Iterable<?> values) {
        this(values.iterator());
    }

    public Java2PyIterator(Iterator<?> iterator) {
        this.iterator = iterator;
    }

    public PyObject __iternext__() {
        // Returning null tells Jython the iteration has ended.
        return iterator.hasNext() ? Py.java2py(iterator.next()) : null;
    }
}
