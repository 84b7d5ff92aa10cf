/*
 * Holds a Python aggregate, either as function text or, when isLibRef is set, as a library
 * reference. Every instance reports the same fixed id, AD_HOC_PYTHON_ID, and the same name, so
 * instances differ only by their function and flag.
 */
package com.garvozo.ignition.common.sqltags.history;

/**
 * An aggregate defined by a python function.
 */
public class AdHocPythonAggregate implements Aggregate {
    public static final String SIGNATURE = "qval, interpolated, finished, blockContext, queryContext";

    private String def;
    private boolean isLibRef;

    /**
     * The no-argument constructor leaves the function null and the library flag false.
     */
    public AdHocPythonAggregate() {
    }

    public AdHocPythonAggregate(String function, boolean isLibRef) {
        this.def = function;
        this.isLibRef = isLibRef;
    }

    public String getFunction() {
        return def;
    }

    public boolean isLibraryReference() {
        return isLibRef;
    }

    @Override
    public int getId() {
        return AD_HOC_PYTHON_ID;
    }

    @Override
    public String getName() {
        return "AD-HOC-PYTHON";
    }

    @Override
    public String getDesc() {
        return "A custom aggregation function written in python.";
    }
}
