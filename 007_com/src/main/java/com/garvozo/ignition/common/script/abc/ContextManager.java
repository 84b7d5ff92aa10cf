package com.garvozo.ignition.common.script.abc;

import org.python.core.PyObject;

/**
 * An abstract base class to define behavior when a Jython object is
 * used in a <a href="https://docs.python.org/3/reference/compound_stmts.html#the-with-statement">with-clause</a>.
 */
abstract public class ContextManager extends PyObject {
    /**
     * The value returned here is what gets bound to the "as" target of the with statement.
     */
    abstract public PyObject __enter__();
    /**
     * Returns nothing, so the exception is never suppressed by a return value of this method.
     */
    abstract public void __exit__(PyObject type, PyObject value, PyObject traceback);
}
