/*
 * Exposes a Document to Jython as a read-only, dict-like object. Keys can be read by attribute or
 * by index, the keys, values and items calls return new lists, and the iter variants stream lazily
 * over the Document. toDict produces a deep copy made of plain dicts. Every lookup turns the
 * Python key into text with toString.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.document.Document;

import java.util.List;
import java.util.stream.Collectors;

import org.python.core.JyAttribute;
import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Class wrapper around a {@link Document} that extends {@link PyObject},
 * which allows access to the document as a Python object (ex: dot-access and key lookup)
 */
public class PyDocumentObjectAdapter extends PyObject {

    private final Document object;

    public PyDocumentObjectAdapter(Document object) {
        this.object = object;
        // Records the Document as this wrapper's Java proxy, so Jython can hand back the Document
        // itself when the wrapper is passed to Java.
        JyAttribute.setAttr(this, JyAttribute.JAVA_PROXY_ATTR, object);
    }

    @Override
    public String toString() {
        return object.toString();
    }

    @Override
    public PyObject __iter__() {
        return new Java2PyIterator(object.keySet());
    }

    public PyObject iterkeys() {
        return new Java2PyIterator(object.keySet());
    }

    public PyObject iteritems() {
        return new PyObjectCollectionIterator(object.entrySet().stream().map(
                e -> new PyTuple(Py.java2py(e.getKey()), Py.java2py(e.getValue()))).iterator());
    }

    public PyObject itervalues() {
        return new PyObjectCollectionIterator(object.entrySet().stream().map(e -> Py.java2py(e.getValue())).iterator());
    }

    @Override
    public boolean __contains__(PyObject o) {
        // Keys are matched by their text form, so an integer 1 finds the key "1".
        return object.has(o.toString());
    }

    public PyList items() {
        List<PyObject> entries = object.entrySet().stream().map(e -> new PyTuple(Py.java2py(e.getKey()), Py.java2py(e.getValue()))).collect(Collectors.toList());
        return PyList.fromList(entries);
    }

    public PyList keys() {
        List<PyObject> keys = object.keySet().stream().map(Py::java2py).collect(Collectors.toList());
        return PyList.fromList(keys);
    }

    public PyList values() {
        List<PyObject> values = object.entrySet().stream().map(e -> Py.java2py(e.getValue())).collect(Collectors.toList());
        return PyList.fromList(values);
    }

    public PyObject get(PyObject key, PyObject defaultValue) {
        String keyString = key.toString();
        if (object.has(keyString)) {
            return Py.java2py(object.get(keyString));
        } else {
            return defaultValue;
        }
    }

    // allows attribute access directly
    @Override
    public PyObject __findattr_ex__(String name) {
        // Document keys are checked before ordinary attributes, so a key named "keys" hides the
        // keys method from dot access.
        if (object.has(name)) {
            return Py.java2py(object.get(name));
        } else {
            return super.__findattr_ex__(name);
        }
    }

    // also allows key index access
    @Override
    public PyObject __finditem__(PyObject key) {
        String keyString = key.toString();
        if (object.has(keyString)) {
            return Py.java2py(object.get(keyString));
        } else {
            // A missing key falls through to the PyObject default rather than returning None here.
            return super.__finditem__(key);
        }
    }

    /**
     * Unlike the live lookups above, the result is a snapshot.
     */
    public PyObject toDict() {
        return DocumentPyAdapter.elementToPy(object);
    }

}
