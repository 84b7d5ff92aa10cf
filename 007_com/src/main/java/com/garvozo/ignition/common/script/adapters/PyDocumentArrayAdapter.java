/*
 * Presents a DocumentArray to Jython as a Python array, with indexed reads and iteration going to
 * the wrapped array and converting each element through Py.java2py on access.
 */
package com.garvozo.ignition.common.script.adapters;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;

import org.python.core.JyAttribute;
import org.python.core.Py;
import org.python.core.PyArray;
import org.python.core.PyObject;

public class PyDocumentArrayAdapter extends PyArray {

    private final DocumentArray object;

    public PyDocumentArrayAdapter(DocumentArray object) {
        // The superclass receives a copy of the elements made once here, while pyget and __iter__
        // read the live wrapped array instead.
        super(DocumentElement.class, Iterables.toArray(object, DocumentElement.class));
        this.object = object;
        // Recording the wrapped array as the Java proxy lets Jython hand back the original
        // DocumentArray when this object is passed into Java.
        JyAttribute.setAttr(this, JyAttribute.JAVA_PROXY_ATTR, object);
    }

    protected PyObject pyget(int i) {
        return Py.java2py(object.get(i));
    }

    public PyObject __iter__() {
        return new Java2PyIterator(object);
    }

    public String toString() {
        return object.toString();
    }
}
