package com.garvozo.ignition.common.script.abc;

import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;

/**
 * Defines the interface for a mutable Jython map type
 */
public interface MutableJythonMap {

    /**
     * Removes all items from the dictionary.
     */
    void clear();

    /**
     * If key is in the map, removes it and returns its value, else raise a KeyError.
     * @param key The item to remove.
     * @return the value associated with the given key, if it exists.
     */
    PyObject pop(PyObject key) throws PyException;

    /**
     * If key is in the map, removes it and returns its value, else return default.
     * @param key The item to remove
     * @param def The default
     * @return the value associated with the given key, if it exists. If no key is found, return the default value.
     */
    PyObject pop(PyObject key, PyObject def);

    /**
     * Removes an arbitrary item from the dictionary and returns it. If the dictionary is empty, raise a KeyError.
     * @return the Key/Value pair as a PyTuple
     */
    PyObject popitem() throws PyException, PyIgnoreMethodTag;

    /**
     * If a given key is in the dictionary, return its value. If not, return None.
     * @param key The key to search for in the dictionary
     * @return If key is in the dictionary, then the stored value, otherwise <var>None</var>.
     */
    PyObject setdefault(PyObject key);

    /**
     * If a given key is in the dictionary, return its value. If not, insert key with a value of default then return default
     * @param key The key to search for in the dictionary
     * @param def The value to return if the key is not present
     * @return If key is in the dictionary, then the stored value, otherwise <var>def</var>.
     */
    PyObject setdefault(PyObject key, PyObject def);

    /**
     * Update the map from a list of key-value pairs.
     * @param kvs list of key/value pairs (kw,p*)
     * @param keywords list of keywords
     */
    void update(PyObject[] kvs, String[] keywords);

    /**
     * Associate a value with a given key.
     * @param key The key to set
     * @param value The value to store
     */
    void __setitem__(PyObject key, PyObject value);

    /**
     * Delete the item associated with a given key.
     * @param key The key to remove from the map
     */
    void __delitem__(PyObject key);
}
