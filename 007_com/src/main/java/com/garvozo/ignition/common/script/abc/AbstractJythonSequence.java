package com.garvozo.ignition.common.script.abc;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.python.core.Py;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;
import org.python.core.PyType;

/**
 * Abstract base class of all Ignition's sequence type Python objects (lists, etc.)
 * Implements several general methods that can be implemented based on the already defined methods.
 */
abstract public class AbstractJythonSequence extends PySequence implements JythonSequence {

    public AbstractJythonSequence(Class<?> clazz) {
        super(PyType.fromClass(clazz));
    }
    
    /**
     * Receives an index already resolved by PySequence, not a raw negative Python index.
     */
    abstract protected PyObject pyget(int index);

    /**
     * Gets a range of items, and return them as a PyList
     * @param start the top of the range
     * @param stop the bottom of the range
     * @param step the distance between points in the range
     * @return a list of PyObjects
     */
    @Override
    protected PyObject getslice(int start, int stop, int step) {
        // For a forward slice with stop before start, this makes the range empty (length 0)
        // instead of a negative length.
        if (step > 0 && stop < start) {
            stop = start;
        }
        
        int n = sliceLength(start, stop, step);
        List<PyObject> newList = new ArrayList<>();

        // A step of 1 is taken as one contiguous sublist. Other steps, including negative ones,
        // walk n items one by one, e.g. start 0, step 2, n 3 gives indices 0, 2, 4.
        if (step == 1) {
            newList.addAll(sublist(start, stop));
        } else {
            for (int i = start, j = 0; j < n; j++) {
                newList.add(pyget(i));
                i += step;
            }
        }
        return PyList.fromList(newList);
    }

    /**
     * Returns a sub-list.
     *
     * @param start First element to include (inclusive)
     * @param stop Last element to include (exclusive)
     * @return sub-list
     */
    abstract protected List<? extends PyObject> sublist(int start, int stop);

    /**
     * @param count The number of times the list should be repeated.
     * @return <var>count</var> copies of the items added end-to-end.
     */
    abstract protected PyObject repeat(final int count);

    /**
     * @param rhs The list to add.
     * @return Object resulting from concatenation of current list with <var>rhs</var>.
     */
    @Override
    abstract public PyObject __add__(final PyObject rhs);

    @Override
    public PyObject __mul__(PyObject o) throws PyIgnoreMethodTag {
        // asIndex raises OverflowError if the count does not fit in an int.
        return repeat(o.asIndex(Py.OverflowError));
    }

    @Override
    public PyObject __rmul__(PyObject o) {
        // Handles count * seq, so both operand orders reach repeat().
        return repeat(o.asIndex(Py.OverflowError));
    }

    @Override
    public boolean isSequenceType() throws PyIgnoreMethodTag {
        return true;
    }

    @Override
    public boolean isMappingType() throws PyIgnoreMethodTag {
        return false;
    }

    @Override
    public boolean isNumberType() throws PyIgnoreMethodTag {
        return false;
    }

    @Override
    public PyString __repr__() {
        var joiner = new StringJoiner(", ", "[", "]");
        for (var element : __iter__().asIterable()) {
            joiner.add(element.__repr__().toString());
        }
        return Py.newStringOrUnicode(joiner.toString());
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
        return String.format("<%s>: %s", getClass().getSimpleName(), __repr__());
    }
}
