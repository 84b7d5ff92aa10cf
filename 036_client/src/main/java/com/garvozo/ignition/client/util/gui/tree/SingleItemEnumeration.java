/*
 * Enumerates at most one element. hasMoreElements stays true until nextElement returns the element
 * and clears the field. A null element behaves as an empty enumeration, and any later call to
 * nextElement throws NoSuchElementException.
 */
package com.garvozo.ignition.client.util.gui.tree;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration that returns a single element once.
 */
public class SingleItemEnumeration implements Enumeration {
    public Object element;

    public SingleItemEnumeration(Object element) {
        this.element = element;
    }

    public boolean hasMoreElements() {
        return (element != null);
    }

    public Object nextElement() {
        if (element != null) {
            Object ret = element;
            element = null;
            return ret;
        } else {
            throw new NoSuchElementException();
        }
    }
}
