/*
 * Wraps a callable so that each __call__ overload runs the callable and then passes the result
 * through wrapInternal, which hands the result's Java form to the subclass's wrap. All other
 * behavior, such as attributes and type, is forwarded by PyDelegateObject. Subclasses supply only
 * wrap, and the wrapping applies to these overloads alone, so results that reach the caller
 * through _callextra or invoke are not passed to wrap.
 */
package com.garvozo.ignition.common.script;

import org.python.core.PyObject;
import org.python.core.ThreadState;

/**
 * Wraps a callable so that when it is called, its return value (if it converts to a java object) is converted
 * by the implementation.
 *
 */
public abstract class PyMethodReturnWrapper extends PyDelegateObject {

    /**
     * Holds the same reference as the inherited delegate; the __call__ overrides call it directly
     * to get the raw result before wrapping.
     */
    private final PyObject method;

    public PyMethodReturnWrapper(final PyObject method) {
        super(method);
        this.method = method;
    }

    /**
     * Subclass hook that receives the non-null Java form of a call result; whatever PyObject it
     * returns is what the Python caller gets.
     */
    protected abstract PyObject wrap(Object returnValue);

    /**
     * Asks the result for its Java form with Object.class as the target; a non-null conversion is
     * passed to wrap, while a null conversion returns the original Python result untouched, so
     * wrap never receives null.
     */
    private PyObject wrapInternal(PyObject returnValue) {
        Object obj = returnValue.__tojava__(Object.class);
        if (obj != null) {
            return wrap(obj);
        }
        return returnValue;
    }

    /**
     * Each overload calls the same overload of method with its arguments unchanged and then wraps
     * the result; an exception from method propagates before wrapInternal runs.
     */
    @Override
    public PyObject __call__(final PyObject[] args, final String[] keywords) {
        return wrapInternal(method.__call__(args, keywords));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject[] args, final String[] keywords) {
        return wrapInternal(method.__call__(state, args, keywords));

    }

    @Override
    public PyObject __call__(final PyObject arg1, final PyObject[] args, final String[] keywords) {
        return wrapInternal(method.__call__(arg1, args, keywords));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg1, final PyObject[] args, final String[] keywords) {
        return wrapInternal(method.__call__(state, arg1, args, keywords));

    }

    @Override
    public PyObject __call__(final PyObject[] args) {
        return wrapInternal(method.__call__(args));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject[] args) {
        return wrapInternal(method.__call__(state, args));

    }

    @Override
    public PyObject __call__() {
        return wrapInternal(method.__call__());

    }

    @Override
    public PyObject __call__(final ThreadState state) {
        return wrapInternal(method.__call__(state));

    }

    @Override
    public PyObject __call__(final PyObject arg0) {
        return wrapInternal(method.__call__(arg0));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0) {
        return wrapInternal(method.__call__(state, arg0));

    }

    @Override
    public PyObject __call__(final PyObject arg0, final PyObject arg1) {
        return wrapInternal(method.__call__(arg0, arg1));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0, final PyObject arg1) {
        return wrapInternal(method.__call__(state, arg0, arg1));

    }

    @Override
    public PyObject __call__(final PyObject arg0, final PyObject arg1, final PyObject arg2) {
        return wrapInternal(method.__call__(arg0, arg1, arg2));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0, final PyObject arg1, final PyObject arg2) {
        return wrapInternal(method.__call__(state, arg0, arg1, arg2));

    }

    @Override
    public PyObject __call__(final PyObject arg0, final PyObject arg1, final PyObject arg2, final PyObject arg3) {
        return wrapInternal(method.__call__(arg0, arg1, arg2, arg3));

    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0, final PyObject arg1, final PyObject arg2, final PyObject arg3) {
        return wrapInternal(method.__call__(state, arg0, arg1, arg2, arg3));
    }

}
