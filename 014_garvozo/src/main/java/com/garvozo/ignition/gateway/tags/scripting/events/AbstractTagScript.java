/*
 * Holds a compiled tag event function and runs it: subclasses turn the event's source, tag path,
 * parameters and overflow flag into positional Python arguments, and invoke passes that array
 * straight to the FunctionInvoker.
 */
package com.garvozo.ignition.gateway.tags.scripting.events;

import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.scripting.CompiledTagScript;

import org.python.core.PyObject;

public abstract class AbstractTagScript implements CompiledTagScript {
    FunctionInvoker method;
    /**
     * Read and written only through the accessors below; nothing in this class changes it on its
     * own.
     */
    boolean errored = false;

    protected AbstractTagScript(FunctionInvoker method) {
        this.method = method;
    }

    public boolean isErrored() {
        return errored;
    }

    public void setErrored(boolean errored) {
        this.errored = errored;
    }

    protected abstract PyObject[] buildArgumentsFor(Object source, TagPath sourcePath, Object[] parameters, boolean overflow);

    public void invoke(Object source, TagPath sourcePath, Object[] parameters, boolean overflow) throws Exception {
        method.run(buildArgumentsFor(source, sourcePath, parameters, overflow));
    }
}
