/*
 * Event script that binds an interned event id to a function invoker and converts tag event data
 * into six Python arguments.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.script.PyDelegateReadOnly;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

public class ValueChangeTagScript extends AbstractTagScript {

    String id;

    public ValueChangeTagScript(String id, FunctionInvoker invoker) {
        super(invoker);
        this.id = id.intern();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    protected PyObject[] buildArgumentsFor(Tag source, TagPath sourcePath, Object[] parameters, boolean overflow) {
        PyObject[] ret = new PyObject[6];

        ret[0] = new PyDelegateReadOnly(Py.java2py(source));
        ret[1] = Py.java2py(sourcePath.toStringFull());
        ret[2] = Py.java2py(parameters[0]);
        ret[3] = Py.java2py(parameters[1]);
        ret[4] = new PyBoolean((Boolean) parameters[2]);
        ret[5] = new PyBoolean(overflow);
        return ret;
    }

}
