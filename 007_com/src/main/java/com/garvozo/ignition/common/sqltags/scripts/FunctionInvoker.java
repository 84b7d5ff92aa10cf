/*
 * Receives the Python argument array built by a tag script and may throw any exception back to its
 * caller.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import org.python.core.PyObject;

public interface FunctionInvoker {

    void run(PyObject[] args) throws Exception;
}
