package com.garvozo.ignition.common.config.pattern;

/**
 * A "diff" of an edit-model vs. original.
 *
 * Inheritors should encode in some way the difference between the original and edit model.
 */
public interface EditDiff<T> {

    /**
     * True when the edit model differs from the original in any way that the implementation
     * records.
     */
    boolean hasChanges();

}
