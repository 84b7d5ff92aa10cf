/*
 * Wraps a Document as a dictionary-like Python object. Keys, values and items are read from the
 * live document on each call and converted through Py.java2py, either lazily via the two iterator
 * classes or eagerly into PyLists. Attribute and item lookups check the document first and fall
 * back to normal PyObject lookup for absent keys. toDict instead builds a detached PyDictionary by
 * recursively converting nested documents and arrays.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.python.core.JyAttribute;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class PyDocumentObjectAdapter extends PyObject {
    private final Document object;

    public PyDocumentObjectAdapter(Document object) {
        this.object = object;
        JyAttribute.setAttr(this, JyAttribute.JAVA_PROXY_ATTR, object);
    }

    public String toString() {
        return object.toString();
    }

    /**
     * Iterating the object yields its keys, as iterating a Python dict does.
     */
    public PyObject __iter__() {
        return new Java2PyIterator(object.keySet());
    }

    public PyObject iterkeys() {
        return new Java2PyIterator(object.keySet());
    }

    /**
     * The stream is lazy, so each entry becomes a (key, value) tuple only when the iterator
     * reaches it.
     */
    public PyObject iteritems() {
        return new PyObjectCollectionIterator(
            object.entrySet().stream().map(
                e -> new PyTuple(new PyObject[]{
                    Py.java2py(e.getKey()),
                    Py.java2py(e.getValue())
                })
            ).iterator()
        );
    }

    public PyObject itervalues() {
        return new PyObjectCollectionIterator(
            object.entrySet().stream().map(e -> Py.java2py(e.getValue())).iterator()
        );
    }

    /**
     * Membership compares the key by its toString form, not by Python equality.
     */
    public boolean __contains__(final PyObject o) {
        return object.has(o.toString());
    }

    /**
     * Builds the whole list at call time, so later document changes do not show up in the returned
     * list.
     */
    public PyList items() {
        List<PyObject> entries = object.entrySet().stream().map(
            e -> new PyTuple(new PyObject[]{Py.java2py(e.getKey()), Py.java2py(e.getValue())})
        ).collect(Collectors.toList());

        return PyList.fromList(entries);
    }

    public PyList keys() {
        List<PyObject> keys = object.keySet().stream().map(Py::java2py).collect(Collectors.toList());
        return PyList.fromList(keys);
    }

    public PyList values() {
        List<PyObject> values = object.entrySet().stream().map(e -> Py.java2py(e.getValue())).collect(
            Collectors.toList());
        return PyList.fromList(values);
    }

    /**
     * Returns d itself, not a converted value, when the key is missing.
     */
    public PyObject get(PyObject key, PyObject d) {
        String keyString = key.toString();

        if (object.has(keyString)) {
            return Py.java2py(object.get(keyString));
        }

        return d;
    }

    /**
     * Document members shadow real attributes: a document holding a key named "keys" returns that
     * stored value for obj.keys instead of the method.
     */
    public PyObject __findattr_ex__(String name) {
        if (object.has(name)) {
            return Py.java2py(object.get(name));
        } else {
            return super.__findattr_ex__(name);
        }
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        String keyString = key.toString();

        if (object.has(keyString)) {
            return Py.java2py(object.get(keyString));
        }

        // Absent keys defer to the superclass lookup rather than raising here.
        return super.__finditem__(key);
    }

    /**
     * Unlike the other methods, the result does not reflect later changes to the document.
     */
    public PyObject toDict() {
        return elementToPy(object);
    }

    /**
     * Documents become PyDictionary and arrays become PyList, recursing into every child; any
     * other element goes through Py.java2py.
     */
    private static PyObject elementToPy(DocumentElement element) {
        if (element.isDocument()) {
            Document document = element.getAsDocument();
            PyDictionary dict = new PyDictionary();

            // Children are converted depth-first before each is stored, so a nested document
            // becomes a nested dict.
            document.entrySet().forEach(
                entry -> dict.__setitem__(entry.getKey(), elementToPy(entry.getValue()))
            );
            return dict;
        } else if (element.isDocumentArray()) {
            DocumentArray array = element.getAsDocumentArray();
            List<PyObject> pyList = new ArrayList<>();

            array.forEach(arrayElement -> pyList.add(elementToPy(arrayElement)));
            return PyList.fromList(pyList);

        } else {
            return Py.java2py(element);
        }
    }
}
