/*
 * Builds the six positional Python arguments for a tag value-change script: the wrapped tag node,
 * the full path string, the first two event parameters converted as they are, the third parameter
 * as a boolean, and the overflow flag.
 */
package com.garvozo.ignition.gateway.tags.scripting.events;

import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.scripting.PyTagNodeWrapper;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

public class ValueChangeTagScript extends AbstractTagScript {

    String id;

    public ValueChangeTagScript(String id, FunctionInvoker method) {
        super(method);
        this.id = id.intern();
    }
    
    public String getId() {
        return id;
    }

    protected PyObject[] buildArgumentsFor(Object source, TagPath sourcePath, Object[] parameters, boolean overflow) {

        PyObject[] ret = new PyObject[6];
        ret[0] = new PyTagNodeWrapper((TagNode) source);
        ret[1] = Py.java2py(sourcePath.toStringFull());
        ret[2] = Py.java2py(parameters[0]);
        ret[3] = Py.java2py(parameters[1]);
        // The parameters array must hold at least three entries, and the third must be a non-null
        // Boolean, because the cast unboxes it.
        ret[4] = new PyBoolean((Boolean) parameters[2]);
        ret[5] = new PyBoolean(overflow);
        return ret;
    }
}
