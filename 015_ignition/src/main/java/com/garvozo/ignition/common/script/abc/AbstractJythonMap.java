package com.garvozo.ignition.common.script.abc;

import com.garvozo.ignition.common.script.adapters.Java2PyIterator;

import java.util.StringJoiner;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

/**
 * Helper implementation of the {@link JythonMap} interface that provides most of the read-only dict methods.
 */
public abstract class AbstractJythonMap extends PyObject implements JythonMap {

    /**
     * Iteration is built on keys(), values() and items(), which subclasses supply.
     */
    @Override
    public PyObject iterkeys() {
        return new Java2PyIterator(keys());
    }

    @Override
    public PyObject __iter__() {
        return new Java2PyIterator(keys());
    }

    @Override
    public PyObject itervalues() {
        return new Java2PyIterator(values());
    }

    @Override
    public PyObject iteritems() {
        return new Java2PyIterator(items());
    }

    @Override
    public boolean has_key(PyObject pyKey) {
        return __contains__(pyKey);
    }

    @Override
    public PyObject get(PyObject pyKey) {
        return get(pyKey, Py.None);
    }

    @Override
    public PyObject __finditem__(PyObject pyKey) throws PyException {
        // Lookups are made by the key's string form, so the int 5 and the string "5" find the same
        // entry.
        return __finditem__(pyKey.toString());
    }

    @Override
    public PyObject __finditem__(int key) throws PyException {
        return __finditem__(String.valueOf(key));
    }

    @Override
    public boolean isMappingType() throws PyIgnoreMethodTag {
        return true;
    }

    @Override
    public boolean isSequenceType() throws PyIgnoreMethodTag {
        return false;
    }

    @Override
    public boolean isNumberType() throws PyIgnoreMethodTag {
        return false;
    }

    /**
     * @return The {@link PyObject#__repr__()} for this Map, which may be quite lengthy depending on
     * the content.
     */
    @Override
    public PyString __repr__() {
        // The output follows dict repr. For example, entries a=1 and b="x" render as {'a': 1, 'b':
        // 'x'}.
        final StringJoiner items = new StringJoiner(", ", "{", "}");

        for (PyObject element: iteritems().asIterable()) {
            // Each element is taken to be a (key, value) tuple from items(). Any other element
            // type fails this cast.
            PyTuple item = (PyTuple) element;
            String itemRepr = item.pyget(0).__repr__() + ": " + item.pyget(1).__repr__();
            items.add(itemRepr);
        }

        return Py.newStringOrUnicode(items.toString());
    }

    /**
     * @return The {@link PyObject#__str__()} for this object, built from {@link #toString()}.
     */
    @Override
    public PyString __str__() {
        return Py.newStringOrUnicode(toString());
    }

    /**
     * The string representation of this object.
     *
     * @return The simple name of this object's type along with this object's {@link PyObject#__repr__()}.
     */
    @Override
    public String toString() throws PyIgnoreMethodTag {
        // This must not call __str__, which is built from toString() and would recurse.
        return String.format("<%s>: %s", getClass().getSimpleName(), __repr__());
    }
}
