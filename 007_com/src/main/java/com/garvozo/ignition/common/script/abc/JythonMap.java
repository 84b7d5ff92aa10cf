package com.garvozo.ignition.common.script.abc;

import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * An interface to define the base Jython mapping-type objects.
 * Designed to maximize compatability with Python dictionaries.
 */
public interface JythonMap {
    
    /**
     * Returns a PyList of the dictionary's keys.
     * @return a PyList of all the keys
     */
    PyList keys();

    /**
     * Returns a PyObject that functions similarly to a set of the dictionary's keys.
     * @return a PyObject whose __iter__ method iterates through the dictionary's keys.
     */
    PyObject iterkeys();

    /**
     * Returns a PyList of the dictionary's values.
     * @return a PyList of all the values
     */
    PyList values();

    /**
     * Returns a PyObject that functions similarly to a set of the dictionary's values.
     * @return a PyObject whose __iter__ method iterates through the dictionary's values.
     */
    PyObject itervalues();

    /**
     * Returns a PyList of the dictionary's (key, value) pairs.
     * @return a PyList of all the items
     */
    PyList items();

    /**
     * Returns a PyObject that functions similarly to a set of the dictionary's items.
     * @return a PyObject whose __iter__ method iterates through the dictionary's items.
     */
    PyObject iteritems();
    
    /**
     * Checks if a given key exists in the dictionary.
     * @param pyKey the PyObject to search for.
     * @return true if the PyObject in in the dictionary's keys
     */
    boolean has_key(PyObject pyKey);

    /**
     * Returns the value associated with a given key if it exists.
     * @param pyKey the PyObject to search for.
     * @return the PyObject associated with pyKey
     */
    PyObject get(PyObject pyKey);

    /**
     * Returns the value associated with a given key if it exists. If not, it returns the default value.
     * @param pyKey The PyObject to search for.
     * @param pyDefault The PyObject to return if pyKey is not in the dictionary.
     * @return The PyObject associated with pyKey, or pyDefault if none exists.
     */
    PyObject get(PyObject pyKey, PyObject pyDefault);

    /**
     * Returns an iterator over the keys of the dictionary.
     * @return an Iterator over the dictionary's keys
     */
    PyObject __iter__();

    /**
     * Checks if a given key exists in the dictionary.
     * @param pyKey The PyObject to search for.
     * @return true if the PyObject in in the dictionary's keys.
     */
    boolean __contains__(PyObject pyKey);

    /**
     * Returns the number of entries in the dictionary.
     * @return the length of the map
     */
    int __len__();
    
    /**
     * Finds and returns the PyObject associated with a given java String key.
     * A key can be provided as a String (which will be converted to a PyString).
     * This conversion mimics a similar interface provided by Java's Map interface.
     *
     * This implementation must throw PyExceptions rather than returning any object.
     * Specifically, it should throw a PyKeyError if a query fails.
     * 
     * @param key The String representation of a key to search for.
     * @return the PyObject associated with the provided key
     */
    PyObject __finditem__(String key) throws PyException;

    /**
     * Returns the value associated with a given key if it exists.
     * @param pyKey The PyObject to search for.
     * @return the PyObject associated with the provided key, or raises a KeyError
     */
    PyObject __finditem__(final PyObject pyKey) throws PyException;
    
    /**
     * Returns the value associated with a given key if it exists.
     * A key can be provided as an integer (which will be converted to a String).
     * This conversion mimics a similar interface provided by Java's Map interface.
     *
     * This java implementation throws an exception if a query fails. If this method is being
     * used in Jython whereby it may be confused for `__getitem__`, which uses __finditem__ under
     * the hood, be sure to return Py.None instead. NOTE that `__finditem__` should not be
     * overridden or implemented. The default implementation in AbstractJythonMap suits both use-cases.
     *
     * @param key The Integer representation of a key to search for.
     * @return the PyObject associated with the provided key, or raises a KeyError
     *
     */
    PyObject __finditem__(final int key) throws PyException;
    
    /**
     * Returns a formatted String representation of a JythonMap
     * @return a String showing this classname and the __repr__ String
     */
    String toString();
}
