package com.garvozo.ignition.common.script.abc;

import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;

/**
 * An abstract base class that exposes a mutable interface similar to Python's list
 */
public abstract class AbstractMutableJythonSequence extends AbstractJythonSequence implements MutableJythonSequence {

    public AbstractMutableJythonSequence(Class<?> clazz) {
        super(clazz);
    }

    /**
     * Add an item to the list.
     * @param item the item to add
     */
    @Override
    public abstract void append(final PyObject item);

    /**
     * Add a collection of items to the list.
     * @param items a collection of items
     */
    @Override
    public abstract void extend(final PyObject items);

    /**
     * Remove first occurrence of item, raising a ValueError if the item is not in the list.
     * @param item the item to remove
     */
    @Override
    public abstract void remove(final PyObject item) throws PyException;

    /**
     * Remove and return the last item in the list
     *
     * @return the removed item.
     */
    @Override
    public PyObject pop() throws PyException {
        // -1 picks the last item, so pop(int) must accept negative indices the Python way.
        return pop(-1);
    }

    /**
     * Remove and return the item at the index.
     *
     * @param index the index of the item to remove.
     * @return the removed item.
     */
    @Override
    public abstract PyObject pop(int index) throws PyException;

    /**
     * Sets the object at a given index to the value provided
     * @param index the index at which to place the new item
     * @param value the new value
     */
    @Override
    protected abstract void pyset(int index, PyObject value);

    /**
     * Inserts an item into the list at a given index. If the index is past the end of the list,
     * the item is appended to the end.
     * @param index the index at which to place the new item
     * @param item the item to insert
     */
    @Override
    public abstract void insert(final int index, final PyObject item);

    /**
     * Replaces the items between start and stop (exclusive) with the items from value, at the provided step interval.
     * Not supported by this base class.
     * @param start the top of the range
     * @param stop the bottom of the range
     * @param step the distance between points in the range
     * @param value the collection that will be added into the range
     */
    @Override
    protected void setslice(int start, int stop, int step, PyObject value) throws PyIgnoreMethodTag {
        // Slice assignment raises here unless a subclass overrides it, so seq[a:b] = x fails by
        // default.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Removes the items between start and stop at the provided step interval.
     * Not supported by this base class.
     * @param start the start of range
     * @param stop the end of the range
     * @param step the distance between each point in the range
     * @param n the length of the range
     */
    @Override
    protected void delslice(int start, int stop, int step, int n) throws PyIgnoreMethodTag {
        // del seq[a:b] also fails unless a subclass overrides it.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public PyObject __imul__(PyObject other) throws PyIgnoreMethodTag {
        // In-place repeat (seq *= n) is not available here. Use __mul__, which returns a new
        // object, instead.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void sort(PyObject[] args, String[] keywords) throws PyIgnoreMethodTag {
        // Subclasses that support sort() must override this method.
        throw new UnsupportedOperationException("Not implemented");
    }

}
