package com.garvozo.ignition.common.script;

import org.python.core.PyObject;

/**
 * A container for a "compiled" script.
 */
public interface ScriptFunction {
    /**
     * Invoke the function with given arguments.
     *
     * @param args arguments for the function
     * @return the return result of the function
     */
    PyObject invoke(PyObject... args) throws JythonExecException;

    /**
     * Invoke the function with optional keywords.
     *
     * @param args arguments for the function
     * @param keywords names for the arguments.
     * @return the result of the execution
     */
    PyObject invoke(PyObject[] args, String[] keywords) throws JythonExecException;
}
