package com.garvozo.ignition.common.script.abc;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;

/**
 * An abstract base class that exposes a mutable interface similar to Python's dict
 */
public abstract class AbstractMutableJythonMap extends AbstractJythonMap implements MutableJythonMap {

    /**
     * Removes all items from the dictionary.
     */
    @Override
    public abstract void clear() throws PyIgnoreMethodTag;

    /**
     * If key is in the map, removes it and returns its value, else raise a KeyError.
     *
     * @param pyKey Object to match.
     * @return the value associated with the given key, if it exists.
     */
    @Override
    public abstract PyObject pop(final PyObject pyKey) throws PyException, PyIgnoreMethodTag;

    /**
     * If key is in the map, removes it and returns its value, else return default.
     *
     * @param pyKey Object to match.
     * @param def The default value for the key, if not found
     * @return the value associated with the given key, if it exists. If no key is found, return the default value.
     */
    @Override
    public PyObject pop(final PyObject pyKey, final PyObject def) throws PyIgnoreMethodTag {
        // Any PyException from pop(pyKey) returns the default, not only a KeyError.
        try {
            return pop(pyKey);
        } catch (PyException ignored) {
            return def;
        }
    }

    /**
     * Removes an arbitrary item from the dictionary and returns it. If the dictionary is empty, raise a KeyError.
     * @return the Key/Value pair as a PyTuple
     */
    @Override
    public abstract PyObject popitem() throws PyIgnoreMethodTag;

    /**
     * If key is in the dictionary, return its value. If not, insert key with a value of None then return None
     */
    @Override
    public PyObject setdefault(final PyObject pyKey) throws PyIgnoreMethodTag {
        // Uses None as the default, like Python's dict.setdefault(key).
        return setdefault(pyKey, Py.None);
    }

    /**
     * If key is in the dictionary, return its value. If not, insert key with a value of default then return default
     */
    @Override
    public abstract PyObject setdefault(final PyObject pyKey, final PyObject def) throws PyIgnoreMethodTag;

    @Override
    public abstract void update(PyObject[] args, String[] keywords) throws PyIgnoreMethodTag;

    @Override
    public abstract void __setitem__(PyObject pyKey, PyObject pyValue) throws PyIgnoreMethodTag;

    @Override
    public abstract void __delitem__(PyObject pyKey) throws PyIgnoreMethodTag;

}
