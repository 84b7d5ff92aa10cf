package com.garvozo.ignition.common.script;

import org.python.core.PyObject;

/*****************************************************************************
 * A function implemented by the Jython script manager. This is returned by ScriptManager.compileFunction.
 */
public interface ScriptFunction {
    /***************************************************************************
     * Invokes the implemented function with the given arguments.
     *
     * @param args the arguments to invoke the underlying function with
     * @return the result of the function
     **************************************************************************/
    PyObject invoke(PyObject... args) throws JythonExecException;
}
