/*
 * Derives the common dict-like behaviour of a Jython mapping from the members that subclasses
 * supply: keys(), values(), items(), __contains__, get(key, default) and __finditem__(String).
 * Iteration wraps the lists those methods return in Java2PyIterator. Lookups by PyObject or int
 * convert the key to a String and funnel through the String lookup. __repr__ builds a Python dict
 * literal, and toString and __str__ prefix it with the simple class name.
 */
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
 * Abstract base class of all Ignition's mapping type Python objects (dicts, etc.)
 * Implements several general methods that can be implemented based on the already defined methods.
 */
abstract public class AbstractJythonMap extends PyObject implements JythonMap {

    @Override
    public PyObject iterkeys() {
        return new Java2PyIterator(keys());
    }
    
    @Override
    public PyObject __iter__() {
        // Iterating the map yields its keys, as a Python dict does.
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
        // A missing key yields None instead of raising.
        return get(pyKey, Py.None);
    }

    @Override
    public PyObject __finditem__(PyObject pyKey) throws PyException {
        // The key is matched by its toString text, so the integer 5 and the string "5" resolve to
        // the same entry.
        return __finditem__(pyKey.toString());
    }

    @Override
    public PyObject __finditem__(int key) throws PyException {
        // For example, 3 becomes "3" and then goes through the String lookup.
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

    @Override
    public PyString __repr__() {
        var items = new StringJoiner(", ", "{", "}");
        for (var element : iteritems().asIterable()) {
            // Assumes items() yields (key, value) tuples; any other element type fails the cast.
            var item = (PyTuple) element;
            // For example, key 'a' with value 1 becomes 'a': 1, giving {'a': 1} after joining.
            String itemRepr = item.pyget(0).__repr__() + ": " + item.pyget(1).__repr__();
            items.add(itemRepr);
        }
        return Py.newStringOrUnicode(items.toString());
    }

    @Override
    public PyString __str__() {
        return Py.newStringOrUnicode(toString());
    }

    /**
     * Returns a string representation of the Jython object of the form
     * <code>{@literal <<obj_class_name> >: <repr_str>}</code>.
     *
     * @return str
     */
    @Override
    public String toString() throws PyIgnoreMethodTag {
        // __str__ calls this, so str() of a map gives "<ClassName>: {...}" rather than the bare
        // repr.
        return String.format("<%s>: %s", getClass().getSimpleName(), __repr__());
    }
}
