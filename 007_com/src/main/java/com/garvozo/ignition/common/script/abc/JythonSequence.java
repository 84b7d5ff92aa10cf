package com.garvozo.ignition.common.script.abc;

import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * An interface to define the base Jython sequence-type objects
 * Designed to maximize compatability with Python lists.
 */
public interface JythonSequence {

    /**
     * Returns the index of the first instance of a given object in the sequence.
     * @param item The object to find.
     * @return the index of the first instance of item in the sequence.
     */
    int index(PyObject item);
    
    /**
     * Gets the number of times a given object appears in the sequence.
     * @param item The object to find.
     * @return an object representing the number of times item is found in the sequence.
     */
    PyInteger count(PyObject item);

    /**
     * Returns an iterator over the sequence.
     * @return an iterator over the sequence.
     */
    PyObject __iter__();

    /**
     * Checks whether a given object is in the sequence.
     * @param pyobj the object to check.
     * @return true if pyobj is in the sequence.
     */
    boolean __contains__(PyObject pyobj);

    /**
     * Determines the number of elements in the sequence.
     * @return the number of elements in the sequence.
     */
    int __len__();

    /**
     * Concatenates the current sequence with itself, repeat times.
     * @param count The number of times the sequence should be repeated.
     * @return this + this + ...
     */
    PyObject __mul__(PyObject count);

    /**
     * Concatenates the current sequence with itself, repeat times.
     * @param other The number of times the sequence should be repeated.
     * @return this + this + ...
     */
    PyObject __rmul__(PyObject other);

    /**
     * Returns a formatted String representation of a JythonSequence
     * @return a String showing this classname and brackets containing the __repr__ String
     */
    PyString __repr__();
}
