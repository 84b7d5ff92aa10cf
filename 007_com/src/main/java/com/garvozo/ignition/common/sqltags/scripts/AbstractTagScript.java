/*
 * Bundles a FunctionInvoker with an error flag and turns each invoke call into exactly one run
 * call. Subclasses decide how the tag, path, parameters and overflow flag become the Python
 * argument array. The errored flag is only stored and returned here, and invoke does not check it.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;

import org.python.core.PyObject;

/**
 * Defines the general framework for executing tag event subscription scripts.
 */
public abstract class AbstractTagScript implements CompiledTagScript {


    FunctionInvoker method;
    boolean errored = false;


    protected AbstractTagScript(FunctionInvoker method) {

        this.method = method;
    }


    @Override
    public boolean isErrored() {
        return errored;
    }

    @Override
    public void setErrored(boolean errored) {
        this.errored = errored;
    }

    /**
     * Called once per invoke, just before run, so each invocation gets a freshly built array.
     */
    protected abstract PyObject[] buildArgumentsFor(
            Tag source,
            TagPath sourcePath,
            Object[] parameters,
            boolean overflow
    );


    @Override
    public void invoke(
            Tag source,
            TagPath sourcePath,
            Object[] parameters,
            boolean overflow)
            throws Exception {

        method.run(buildArgumentsFor(source, sourcePath, parameters, overflow));
    }
}
