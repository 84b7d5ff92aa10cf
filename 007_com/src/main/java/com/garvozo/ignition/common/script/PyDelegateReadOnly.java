/*
 * Blocks writes and deletions made through the wrapper: item, slice and attribute assignment and
 * deletion, replacement or removal of the dict and the type, and descriptor __set__ all raise a
 * Python TypeError instead of reaching the delegate. Reads, calls and operators keep
 * PyDelegateObject's forwarding, and the delegate stays changeable by code that holds it directly.
 */
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyType;

/**
 * A read-only version of PyDelegateObject. All methods which possibly modify are overridden to simply throw Py.TypeError.
 *
 */
@SuppressWarnings({"MethodDoesntCallSuperMethod"})
public class PyDelegateReadOnly extends PyDelegateObject {

    public PyDelegateReadOnly(final PyObject delegate) {
        super(delegate);
    }

    // Builds the TypeError from the delegate's type name via getType, cut to at most 200
    // characters by %.200s; for a wrapped list the message reads 'list' object is READ-ONLY.
    private void throwError() {
        throw Py.TypeError(String.format("'%.200s' object is READ-ONLY", getType().fastGetName()));
    }

    @Override
    public void __setitem__(final PyObject key, final PyObject value) {
        throwError();
    }

    @Override
    public void __setitem__(final String key, final PyObject value) {
        throwError();
    }

    @Override
    public void __setitem__(final int key, final PyObject value) {
        throwError();
    }

    @Override
    public void __delitem__(final PyObject key) {
        throwError();
    }

    @Override
    public void __delitem__(final String key) {
        throwError();
    }

    @Override
    public void __delslice__(final PyObject start, final PyObject stop, final PyObject step) {
        throwError();
    }

    @Override
    public void delDict() {
        throwError();
    }

    @Override
    public void __delslice__(final PyObject start, final PyObject stop) {
        throwError();
    }

    @Override
    public void delType() {
        throwError();
    }

    @Override
    public void __delattr__(final String name) {
        throwError();
    }

    // Changing or deleting the type is refused along with data writes, so the wrapped object
    // cannot be recast through this wrapper.
    @Override
    public void setType(final PyType type) {
        throwError();
    }

    @Override
    public void __setslice__(final PyObject start, final PyObject stop, final PyObject step, final PyObject value) {
        throwError();
    }

    @Override
    public void __setslice__(final PyObject start, final PyObject stop, final PyObject value) {
        throwError();
    }

    @Override
    public void __setattr__(final String name, final PyObject value) {
        throwError();
    }

    @Override
    public void setDict(final PyObject newDict) {
        throwError();
    }

    // Descriptor assignment is refused, so a wrapped descriptor cannot store a value on an owning
    // object through this wrapper.
    @Override
    public void __set__(final PyObject obj, final PyObject value) {
        throwError();
    }
}
