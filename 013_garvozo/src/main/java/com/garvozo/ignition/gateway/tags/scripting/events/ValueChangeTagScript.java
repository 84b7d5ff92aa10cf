/*
 * Turns a value-change event into six Python arguments for a script run through AbstractTagScript.
 * In order, these are the wrapped tag node, its full path, two converted parameters, a flag from
 * parameters[2], and the overflow flag, under the id given at construction.
 */
package com.garvozo.ignition.gateway.tags.scripting.events;

import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.scripting.PyTagNodeWrapper;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

/**
 * Defines a script that listens for tag value changes.
 */
public class ValueChangeTagScript extends AbstractTagScript {

    String id;

    public ValueChangeTagScript(String id, FunctionInvoker functionInvoker) {
        super(functionInvoker);
        // Interned so that equal ids share one canonical String instance.
        this.id = id.intern();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    protected PyObject[] buildArgumentsFor(Object source, TagPath sourcePath, Object[] parameters, boolean overflow) {
        PyObject[] ret = new PyObject[6];
        ret[0] = new PyTagNodeWrapper((TagNode) source);
        ret[1] = Py.java2py(sourcePath.toStringFull());
        ret[2] = Py.java2py(parameters[0]);
        ret[3] = Py.java2py(parameters[1]);
        // parameters[2] must be a non-null Boolean, since unboxing null throws
        // NullPointerException.
        ret[4] = new PyBoolean((Boolean) parameters[2]);
        ret[5] = new PyBoolean(overflow);
        return ret;
    }
}
