/*
 * Supplies the qualified-value-change script id and turns a tag event into seven Python arguments.
 * In order, these are the wrapped tag node, its full path string, four event parameters converted
 * in order, and the overflow flag.
 */
package com.garvozo.ignition.gateway.tags.scripting.events;

import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.scripting.PyTagNodeWrapper;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

public class QualifiedValueChangeTagScript extends AbstractTagScript {

    public QualifiedValueChangeTagScript(FunctionInvoker functionInvoker) {
        super(functionInvoker);
    }

    @Override
    public String getId() {
        return CommonTagScripts.QUALIFIED_VALUE_CHANGE.getId();
    }

    @Override
    protected PyObject[] buildArgumentsFor(Object source, TagPath sourcePath, Object[] parameters, boolean overflow) {
        PyObject[] ret = new PyObject[7];
        ret[0] = new PyTagNodeWrapper((TagNode) source);
        ret[1] = Py.java2py(sourcePath.toStringFull());
        // parameters must hold at least four entries, in the order the script expects.
        ret[2] = Py.java2py(parameters[0]);
        ret[3] = Py.java2py(parameters[1]);
        // parameters[2] must be a non-null Boolean, because unboxing null for PyBoolean throws
        // NullPointerException.
        ret[4] = new PyBoolean((Boolean) parameters[2]);
        ret[5] = Py.java2py(parameters[3]);
        ret[6] = new PyBoolean(overflow);
        return ret;
    }
}
