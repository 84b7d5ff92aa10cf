package com.garvozo.ignition.common.config.pattern;

/**
 * Pairs an edit model with a diff against the original it was taken from, so callers can check for
 * changes before applying them.
 */
public interface EditConfiguration<T> {

    /**
     * Returns the edit model.
     */
    T getModel();

    /**
     * Returns a diff between the edit model and the original model.
     */
    EditDiff<T> getDiff();

}
