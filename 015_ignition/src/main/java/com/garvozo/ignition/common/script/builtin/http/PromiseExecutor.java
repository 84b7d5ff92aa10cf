package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.script.JythonExecException;

import org.python.core.Py;
import org.python.core.PyObject;

@FunctionalInterface
public interface PromiseExecutor {

    /**
     * Runs a Python callback with the given arguments; implementations choose the thread and
     * context.
     */
    PyObject invoke(PyObject callback, PyObject... args) throws JythonExecException;

    /**
     * Since we can't catch uniquely generic exceptions like {@link JythonExecException},
     * we have to wrap/unwrap the Jython exception in a Java/Runtime one.
     */
    default PyObject invokeUnchecked(PyObject callback, PyObject... args) {
        try {
            return invoke(callback, args);
        } catch (JythonExecException e) {
            // Rethrows the Python exception unchanged when one is present so tracebacks survive;
            // otherwise the Java failure is wrapped as a Python Java error.
            throw e.getPyCause().orElseGet(
                () -> Py.JavaError(e)
            );
        }
    }
}
