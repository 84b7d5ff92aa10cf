package com.garvozo.ignition.common.script.abc;

import org.python.core.PyException;
import org.python.core.PyObject;

/**
 * Defines the interface for a mutable sequence type Jython function
 * Designed to maximize compatibility with Python Lists
 */
public interface MutableJythonSequence extends JythonSequence {

    /**
     * Adds one item at the end of the list.
     */
    void append(final PyObject o);
    
    /**
     * Appends a given sequence to the list.
     * @param o the object to extend the sequence with
     */
    void extend(final PyObject o);
    
    /**
     * Removes the next instance of a given PyObject
     * @param o the object to remove
     * @throws PyException if o isn't an element of the list
     */
    void remove(final PyObject o) throws PyException;
    
    /**
     * Removes an item from the list
     * @param index the index of the object to remove
     * @return the PyObject previously at index (or the last object if an index isn't provided)
     * @throws PyException if the list is empty or a bad index is provided
     */
    PyObject pop(final int index) throws PyException;

    /**
     * Removes and returns the last element of the list
     * @return a PyObject representing the last index of the list
     */
    PyObject pop() throws PyException;

    /**
     * Insert an item at the specified place in the list.
     * @param index the index where the PyObject should be placed
     * @param value the object to add to the list
     */
    void insert(final int index, final PyObject value);

    /**
     * Concatenates two lists.
     * @param rhs The list to add to this one
     */
    PyObject __add__(final PyObject rhs);

    /**
     * Concatenates the current sequence with itself, repeat times.
     * @param rhs the right hand side of the __imul__, which represents the number of times the sequence will be repeated
     * @return None, but the list is updated.
     */
    PyObject __imul__(final PyObject rhs);
    
    /**
     * Sorts this list in place
     * @param args a list of positional parameters for the sort function
     * @param keywords a keyword argument specifying the key for sorting
     *
     * "key" is the only supported keyword
     */
    void sort(PyObject[] args, String[] keywords);
}
